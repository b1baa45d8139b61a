/*
 * Callback interface that receives an item's int position when that item is selected or
 * deselected.
 */
package com.torratec.sqzshared;

public interface SQZOnItemSelectedListener {
    public void onItemSelected(int position);
    public void onItemDeselected(int position);
}
