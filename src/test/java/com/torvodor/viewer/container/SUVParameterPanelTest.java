/*
 * Switches the default locale to one that writes decimals with a comma and builds the panel from
 * parameters whose values use a point. It then reads the parameters back from the panel and checks
 * that the strings come back unchanged, point included. The finally block restores the previous
 * locale so later tests in the same JVM are not affected.
 */
package com.torvodor.viewer.container;

import static org.junit.Assert.assertEquals;

import com.torvodor.study.model.SUVParameters;

import java.awt.EventQueue;
import java.util.Locale;

import org.junit.Test;

/** SUV parameters shown in the panel and read back from it. */
public class SUVParameterPanelTest
{
    @Test
    public void valuesReadBackInACommaLocaleStayNumbers() throws Exception
    {
        Locale aLocale = Locale.getDefault();
        // GERMANY formats 70.5 as "70,5", so a value that went through locale formatting would not
        // match.
        Locale.setDefault(Locale.GERMANY);
        try
        {
            EventQueue.invokeAndWait(() -> {
                SUVParameters aParams = new SUVParameters();
                aParams.setWeight("70.5");
                aParams.setHeight("1.75");
                aParams.setTotalDose("370500000");

                SUVParameters aRead = new SUVParameterPanel(aParams, "SUV").getParametersFromUI(new StringBuilder());

                assertEquals("70.5", aRead.getWeight());
                assertEquals("1.75", aRead.getHeight());
                assertEquals("370500000", aRead.getTotalDose());
            });
        }
        finally
        {
            Locale.setDefault(aLocale);
        }
    }
}
