/*
 * Tells a view its position and the first and last positions.
 */
package de.ralvono.android.aoe.adapter;

public interface PositionBind {
    public void bindPosition(int position, int firstPosition, int lastPosition);
}
