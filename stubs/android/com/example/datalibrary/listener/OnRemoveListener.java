// Stand-in for the Baidu face demo module's (com.example.datalibrary) list item remove listener.
package com.example.datalibrary.listener;

public interface OnRemoveListener {
    void onRemove(int position);
}
