/*
 * Fetches the product version description from the server's ProductVersion servlet over HTTP,
 * unmarshals the XML reply with JAXB, and caches the result in a static field. getProductVersion
 * triggers the load on first use, and later calls return the cached model.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.models.ProductVersionModel;
import com.torvodor.viewer.service.ViewerApplication;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

public class ProductVersion {
  private static final Logger logger = Logger.getLogger(ProductVersion.class);

  private static ProductVersionModel productVersionModel = null;

  private static void loadProductVersion() {
    try {
      String serverRootURL = ViewerApplication.getServerRootURL();
      // The server root gets a trailing slash only if it lacks one, so the servlet path is joined
      // with exactly one slash.
      URL aURL = new URL((serverRootURL.endsWith("/") ? serverRootURL : serverRootURL + "/") + "servlet/util/ProductVersion");
      HttpURLConnection httpConn = (HttpURLConnection) aURL.openConnection();

      JAXBContext jaxbContext = JAXBContext.newInstance(ProductVersionModel.class);
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
      productVersionModel = (ProductVersionModel) jaxbUnmarshaller.unmarshal(new InputStreamReader(httpConn.getInputStream()));
    } catch (Exception e) {
      // Any failure is logged and leaves the cache null. getProductVersion then returns null, and
      // the next call tries the request again.
      logger.error(e.getMessage(), e);
    }
  }

  public static ProductVersionModel getProductVersion() {
    // The check-then-load is unsynchronized, so concurrent first calls may each perform the
    // request.
    if (productVersionModel == null) {
      loadProductVersion();
    }
    return productVersionModel;
  }
}
