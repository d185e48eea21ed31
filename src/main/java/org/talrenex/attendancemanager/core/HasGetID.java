/*
 * Marks types that expose an integer identifier through getID.
 */
package org.talrenex.attendancemanager.core;

public interface HasGetID {
    public int getID();
}
