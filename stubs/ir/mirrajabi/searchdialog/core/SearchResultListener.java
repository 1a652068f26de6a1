// Stand-in for ir.mirrajabi.searchdialog.core.SearchResultListener (mirrajabi search-dialog), which is not served here.
package ir.mirrajabi.searchdialog.core;

public interface SearchResultListener<T> {
    void onSelected(BaseSearchDialogCompat dialog, T item, int position);
}
