package com.torvodor.viewer.remote.client;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.server.ServerContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Service client for CustomTagIntegrationService that maps the configured
 * custom tag display names.
 */
public class CustomTagIntegrationServiceClient extends WebServiceProxyClient {
    private final CustomTagIntegrationService itsCustomTagIntegrationService;

    private static final Logger itsLogger = Logger.getLogger(CustomTagIntegrationServiceClient.class);

    public CustomTagIntegrationServiceClient(ServerContext theServerContext) {
        super(theServerContext);
        itsCustomTagIntegrationService = instantiateProxy(CustomTagIntegrationService.class, true);
    }

    /**
     * Maps CustomTag1, CustomTag2, ... to the configured display names, using
     * CustomN where no display name is configured. Errors are logged and yield
     * the entries collected so far.
     */
    public Map<String, String> getCustomTagConfigValues() {
        // LinkedHashMap keeps the keys in numbering order.
        Map<String, String> aCustomTagMap = new LinkedHashMap<String, String>();
        try {
            List<String> aStrArr = itsCustomTagIntegrationService.getCustomTagConfigValues();

            // A null list from the service gives an empty map.
            if (aStrArr==null) return aCustomTagMap;

            // Numbering is 1-based and follows list position, so a null or empty entry still uses
            // up its number. For example ["Site", null, "Ref"] gives CustomTag1=Site,
            // CustomTag2=Custom2, CustomTag3=Ref.
            int aCustomTagCount = 1;
            for (String aDisplayName: aStrArr) {
                if (!StringUtils.isNullOrEmpty(aDisplayName)) {
                    aCustomTagMap.put("CustomTag" + aCustomTagCount, aDisplayName);
                }
                else {
                    aCustomTagMap.put("CustomTag" + aCustomTagCount, "Custom" + aCustomTagCount);
                }
                aCustomTagCount++;
            }
        }
        catch (Exception_Exception theException) {
            // Only the message is logged, not the stack trace. Exceptions other than
            // Exception_Exception propagate to the caller.
            itsLogger.error("Error while iterate the Custom Tag Display names: " + theException.getMessage());
        }
        return aCustomTagMap;
    }
}
