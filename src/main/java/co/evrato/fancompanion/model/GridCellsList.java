package co.evrato.fancompanion.model;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The grid's cells. LViS callback threads add and remove cells while the UI thread reads and
 * copies the list, so every change makes a new snapshot and iteration never fails.
 */
public class GridCellsList<E> extends CopyOnWriteArrayList<E> {
}
