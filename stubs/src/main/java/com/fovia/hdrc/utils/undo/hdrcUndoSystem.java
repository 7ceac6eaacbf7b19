// Stand-in for the 3D volume-rendering engine (its interaction helpers), which is not available here.
package com.fovia.hdrc.utils.undo;

import com.fovia.hdrc.interact.hdrcUndoRPChange;

import java.util.ArrayDeque;
import java.util.Deque;

/** The changes that can be taken back, latest first. */
public class hdrcUndoSystem {
    private final Deque<hdrcUndoRPChange> itsUndoables = new ArrayDeque<hdrcUndoRPChange>();

    public void addUndoable(hdrcUndoRPChange theChange) {
        itsUndoables.push(theChange);
    }
}
