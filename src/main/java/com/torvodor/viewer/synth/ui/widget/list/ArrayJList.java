package com.torvodor.viewer.synth.ui.widget.list;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * A JList that allows only unique Objects. Usage is very similar to the
 * JList but will not allow duplicate Objects
 * 
 */

public class ArrayJList<T> extends JList<T> {

    /** Needed for serialization. */
    private static final long serialVersionUID = 1L;

    /**
     * maxSize must be positive, because the model constructor rejects anything else.
     */
    public ArrayJList(int maxSize) {
        this(new ArrayListModel<T>(maxSize));
    }

    public ArrayJList(ArrayListModel<T> sourceListModel) {
        super(sourceListModel);
        setBorder(BorderFactory.createEtchedBorder());
        setDragEnabled(true);
        setTransferHandler(new TransferHandler(null));
        setDropMode(DropMode.ON_OR_INSERT);
    }

    public ArrayListModel<T> getListModel() {
        // Throws ClassCastException if the model was replaced with one that is not an
        // ArrayListModel.
        return (ArrayListModel) super.getModel();
    }
}
