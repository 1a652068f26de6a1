// Stand-in for ir.mirrajabi.searchdialog.core.FilterResultListener (mirrajabi search-dialog), which is not served here.
package ir.mirrajabi.searchdialog.core;

import java.util.ArrayList;

public interface FilterResultListener<T> {
    void onFilter(ArrayList<T> items);
}
