// Stand-in for ir.mirrajabi.searchdialog.core.Searchable (mirrajabi search-dialog), which is not served here.
package ir.mirrajabi.searchdialog.core;

public interface Searchable {
    String getTitle();
}
