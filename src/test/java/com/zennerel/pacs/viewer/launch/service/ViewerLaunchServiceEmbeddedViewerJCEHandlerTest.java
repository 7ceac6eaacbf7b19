package com.zennerel.pacs.viewer.launch.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

import org.junit.Test;

public class ViewerLaunchServiceEmbeddedViewerJCEHandlerTest {

    /**
     * The key that the server answers a launch's fetchKey with is read back, whether written as
     * its spec (AES) or as a provider key's replacement (DESede); a stream of another class is not.
     */
    @Test
    public void onlyTheServersKeyIsReadFromTheFetchedBytes() throws Exception {
        Method aDeserialize = ViewerLaunchServiceEmbeddedViewerJCEHandler.class.getDeclaredMethod("deserialize", byte[].class);
        aDeserialize.setAccessible(true);
        ViewerLaunchServiceEmbeddedViewerJCEHandler aHandler = new ViewerLaunchServiceEmbeddedViewerJCEHandler(null);

        for (String anAlgorithm : new String[] {"AES", "DESede"}) {
            Key aKey = KeyGenerator.getInstance(anAlgorithm).generateKey();
            Key aRead = (Key) aDeserialize.invoke(aHandler, (Object) serialize(aKey));
            assertArrayEquals(aKey.getEncoded(), aRead.getEncoded());
        }
        assertNull(aDeserialize.invoke(aHandler, (Object) serialize(new ArrayList<String>(Arrays.asList("key")))));
    }

    private static byte[] serialize(Object theObject) throws Exception {
        ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
        try (ObjectOutputStream anOutput = new ObjectOutputStream(aBytes)) {
            anOutput.writeObject(theObject);
        }
        return aBytes.toByteArray();
    }
}
