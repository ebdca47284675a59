/*
 * Fetches one page of an Xsi enterprise directory with a single authenticated HTTP GET and turns
 * the XML reply into an Enterprise object. loadEnterprise builds the URL and Basic credentials,
 * treats any status other than 200 as a failure, and hands the parsed DOM to parseEnterprise.
 * parseEnterprise reads each directoryDetails entry and the paging counts through text. I/O,
 * parser and number errors all surface as BroadWorksException, and an opened connection is
 * disconnected on every path.
 */
package com.lanvino.common.util.broadworks;

import android.util.Base64;

import com.lanvino.common.util.broadworks.object.Enterprise;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Requests to the BroadWorks Xsi server (Xsi-Actions REST over HTTP, Basic authentication).
 */
public class BroadWorksConnectionManager {

    private static final String XSI_ACTIONS = "/com.broadsoft.xsi-actions/v2.0/user/";

    /**
     * Loads one page of the user's enterprise directory.
     *
     * @param xsiServer the server's base address, e.g. https://xsi.example.com
     * @param start     1-based index of the first record
     * @param count     the most records the page holds
     */
    public static Enterprise loadEnterprise(String user, String domain, String password, String xsiServer,
                                            int start, int count) throws BroadWorksException {
        String userId = user + "@" + domain;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(xsiServer + XSI_ACTIONS + URLEncoder.encode(userId, "UTF-8")
                    + "/directories/Enterprise?start=" + start + "&results=" + count);
            connection = (HttpURLConnection) url.openConnection();
            String credentials = userId + ":" + password;
            // The Basic value is the Base64 of "user@domain:password" in UTF-8; NO_WRAP keeps line
            // breaks out of the header.
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            // Reading the response code sends the request; any code but 200, other 2xx codes
            // included, ends in BroadWorksException.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new BroadWorksException("BroadWorks directory: HTTP " + code + " " + connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                return parseEnterprise(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
            }
        } catch (IOException | SAXException | ParserConfigurationException | NumberFormatException e) {
            // The NumberFormatException comes from parseEnterprise: a missing paging element reads
            // as "", and Integer.parseInt("") throws.
            throw new BroadWorksException("BroadWorks directory: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Enterprise parseEnterprise(Document document) {
        Element root = document.getDocumentElement();
        List<Enterprise.DirectoryDetails> entries = new ArrayList<>();
        // getElementsByTagName matches descendants at any depth, in document order.
        NodeList details = root.getElementsByTagName("directoryDetails");
        for (int i = 0; i < details.getLength(); i++) {
            Element entry = (Element) details.item(i);
            entries.add(new Enterprise.DirectoryDetails(text(entry, "firstName"), text(entry, "lastName")));
        }
        return new Enterprise(Integer.parseInt(text(root, "startIndex")), Integer.parseInt(text(root, "numberOfRecords")),
                Integer.parseInt(text(root, "totalAvailableRecords")), entries);
    }

    /**
     * The text of the element's first child of that name; "" when it has none.
     */
    private static String text(Element element, String name) {
        NodeList found = element.getElementsByTagName(name);
        // The search covers all descendants in document order, so for the root it takes the first
        // element of that name at any depth.
        return found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
    }
}
