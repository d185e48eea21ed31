/*
 * Marks types that expose a name string through getName.
 */
package org.talrenex.attendancemanager.core;

public interface HasGetName {
    public String getName();
}
