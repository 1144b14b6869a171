package com.bigkoo.alertview;

/**
 * Stand-in for the AlertView library's listener (no registry serves that library): told which
 * button of an AlertView was tapped.
 */
public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
