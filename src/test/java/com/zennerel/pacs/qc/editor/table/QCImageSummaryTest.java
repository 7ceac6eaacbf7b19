package com.zennerel.pacs.qc.editor.table;

import static org.junit.Assert.assertNotNull;

import com.torvodor.study.model.EncapsulatedPDF;

import org.junit.Test;

/**
 * A row of the QC editor's image table, shown with the shared loading thumbnail until its own
 * thumbnail arrives.
 */
public class QCImageSummaryTest {

    @Test
    public void disposingARowKeepsTheLoadingThumbnailOfEveryOtherRow() {
        new QCImageSummary(new EncapsulatedPDF()).dispose();
        assertNotNull(QCImageSummary.LOADING_THUMBNAIL.getImage());
    }
}
