/*
 * Keeps a list of visited graph nodes with a cursor, _current, which is -1 while the list is
 * empty. addEntry pushes a node after the cursor, and goBack and goForward move the cursor and
 * show that node through the view. Each change enables or disables the back and forward actions
 * using canGoBack and canGoForward.
 */
package com.cyroro.idldt.hierarchy;

import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.GraphNode;
import com.cyroro.idldt.hierarchy.actions.NavigationHistoryAction;

import java.util.ArrayList;

/**
 * The classes shown in the hierarchy view, in order, for going back and forward. Showing a new
 * class drops the entries after the current one.
 */
public class NavigationHistory {
    private HierarchyView _view;
    private NavigationHistoryAction _backAction;
    private NavigationHistoryAction _forwardAction;
    private ArrayList<GraphNode> _entries = new ArrayList<GraphNode>();
    /**
     * Index of the shown entry; -1 means there are no entries yet, which makes both navigation
     * tests false.
     */
    private int _current = -1;

    public NavigationHistory(HierarchyView view, NavigationHistoryAction backAction, NavigationHistoryAction forwardAction) {
        _view = view;
        _backAction = backAction;
        _forwardAction = forwardAction;
        // Both actions start disabled because the list is empty.
        updateActions();
    }

    public void addEntry(GraphNode node) {
        // Re-adding the node already shown, compared by identity, is ignored, so showing one class
        // repeatedly leaves one entry.
        if (_current >= 0 && _entries.get(_current) == node) {
            return;
        }
        // Drops the entries after the cursor: with [A, B, C] and _current 0, adding D leaves [A,
        // D] with _current 1.
        while (_entries.size() > _current + 1) {
            _entries.remove(_entries.size() - 1);
        }
        _entries.add(node);
        _current++;
        updateActions();
    }

    public boolean canGoBack() {
        return _current > 0;
    }

    public boolean canGoForward() {
        return _current < _entries.size() - 1;
    }

    public void goBack() {
        if (canGoBack()) {
            go(_current - 1);
        }
    }

    public void goForward() {
        if (canGoForward()) {
            go(_current + 1);
        }
    }

    private void go(int index) {
        // The cursor moves before the view is updated, so if the view adds the same node back
        // through addEntry it matches the current entry and is ignored.
        _current = index;
        updateActions();
        _view.setInput(_entries.get(index), false);
    }

    private void updateActions() {
        _backAction.setEnabled(canGoBack());
        _forwardAction.setEnabled(canGoForward());
    }
}
