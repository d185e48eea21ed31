/*
 * Persistence contract of add, update and delete, sharing one DatabaseStorage.
 */
package org.talrenex.attendancemanager.core;

public interface Entity {

    public static final DatabaseStorage storage = new DatabaseStorage();

    public int add();
    public int update();
    public void delete();
}
