package com.torvodor.viewer.synth.patdashboard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ActionURLBeanTest {

    /** Placeholders take the bean's getter values as they are; an unknown or null one becomes empty. */
    @Test
    public void placeholdersAreFilledFromTheBeansGetters() {
        ActionURLBean aBean = ActionURLBean.getInstance();
        aBean.setStudyInstanceUID("1.2.$3\\4");
        aBean.setSecurityID(null);
        assertEquals("uid=1.2.$3\\4&sid=&x=&y={z}",
                aBean.parseArgumentString("uid={$studyInstanceUID}&sid={$securityID}&x={$noSuchValue}&y={z}"));
    }
}
