/*
 * Resolves a point through the "generic.ResolvePointProzess" service in the background and
 * delivers the resulting points to a PointsCallback. buildRequestXml composes the request from the
 * point, the organisation and system ids and the purchase or info flag; for purchases it adds area
 * and qualifier values from the current ConnectorRouter selection. doInBackground sends the
 * request, scans the response for resolvePointResponse nodes and has parseResponse unmarshal them
 * into points. onPostExecute hands over the list, which stays empty when there is no response or
 * the response carries an error.
 */
package de.norlalin.htd.android.lib.task;

import android.os.AsyncTask;

import de.norlalin.efm.client.common.xml.XmlElement;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.network.ServiceRequest;
import de.norlalin.htd.android.lib.network.ServiceRequester;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.lib.util.AppPrefs;
import de.norlalin.htd.android.lib.util.ConnectionCheck;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.xml.resolvepoint.ResolvePointResponse;
import de.norlalin.htd.android.lib.xml.util.XmlUtil;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResolvePointTask extends AsyncTask<String, Integer, Void> {
    public PointsCallback listener = null;

    public ServiceRequest networkRequest;
    public boolean purchase = false;
    /**
     * Starts empty, so the callback gets an empty list when nothing is parsed.
     */
    public Vector<Point> points = new Vector<>();
    public boolean smSearch = false;
    public Point point;
    public int orgId;
    public int systemId;

    public ResolvePointTask(PointsCallback listener, boolean purchase, Point point, int orgId, int systemId, boolean smSearch) {
        this.listener = listener;
        this.networkRequest = null;
        this.purchase = purchase;
        this.point = point;
        this.orgId = orgId;
        this.systemId = systemId;
        // SM search is sent only if requested, the device is online and the preference is
        // enabled.
        this.smSearch = smSearch && ConnectionCheck.isOnline(ConnectorRouter.getAppContext()) && AppPrefs.isSmSearchEnabled();
    }

    @Override
    public Void doInBackground(String... params) {
        this.networkRequest = new ServiceRequest("generic.ResolvePointProzess", buildRequestXml(), null, null, null, true);
        Element response = ServiceRequester.sendRequest(networkRequest);
        if (response != null) {
            String error = response.getAttribute("error");
            // A non-empty error attribute is only logged, and the empty list is delivered.
            if ((error != null) && (error.length() > 0)) {
                LogHelper.error(ResolvePointTask.class.getName(), "error: " + response.toString());
            } else {
                // The scan walks the children of the response's first child and checks the first
                // child of each by name.
                NodeList nodeList = response.getFirstChild().getChildNodes();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    Node child = node.getFirstChild();
                    String nodeName = child.getNodeName();
                    if (nodeName.equals("resolvePointResponse")) {
                        // The list is reset for each matching node, so only the last
                        // resolvePointResponse contributes points.
                        this.points = new Vector<>();
                        parseResponse(child);
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        if (this.listener != null) {
            this.listener.onPointsLoaded(this.points);
        }
    }

    public final void parseResponse(Node node) {
        ResolvePointResponse response = (ResolvePointResponse) XmlUtil.unmarshal(ResolvePointResponse.class, node);
        // If unmarshalling yields null, nothing is added.
        if (response != null) {
            this.points.addAll(response.getPointList(this.purchase));
        }
    }

    public final String buildRequestXml() {
        StringBuilder xml = new StringBuilder();

        // The smSearch element goes before the resolvePoint element, not inside it.
        if (smSearch) {
            xml.append("<smSearch>true</smSearch>");
        }
        xml.append("<resolvePoint>");


        xml.append(new XmlElement("orgPv", Integer.toString(this.point.getPV())).toString());
        xml.append(new XmlElement("orgId", Integer.toString(this.orgId)).toString());

        xml.append(new XmlElement("resultType", "String").toString());
        xml.append(new XmlElement("systemId", Integer.toString(this.systemId)).toString());

        if (purchase) {
            xml.append("<processType>purchase</processType>"); //$NON-NLS-1$
        } else {
            xml.append("<processType>info</processType>"); //$NON-NLS-1$
        }
        // The type attribute is inserted as is, while both field texts pass through escapeXml.
        xml = new StringBuilder(xml.toString()
                + "<pointInfo type=\"" + this.point.getTyp() + "\"><field1>"
                + StringUtils.escapeXml(this.point.getOrtText()) + "</field1>" + "<field2>"
                + StringUtils.escapeXml(this.point.getPoint()) + "</field2></pointInfo>");
        if (this.purchase) {
            // In purchase mode, a current selection must exist, since its filled flags are read
            // directly.
            Ticket2 ticket = ConnectorRouter.getSelection();
            if (ticket.filled[1]) {
                // The value sent is the index of the selected bit plus one. For example, bit 3
                // (mask 8) sends <area>4</area>.
                xml.append("<area>"
                        + (AppPrefs.log2(ticket.getParam(1)) + 1)
                        + "</area>");
            }

            // Uses the same index-plus-one encoding as area, taken from parameter 5.
            if (ticket.filled[5]) {
                xml.append("<qual>"
                        + (AppPrefs.log2(ticket.getParam(5)) + 1)
                        + "</qual>");
            }
        }
        xml.append("</resolvePoint>");
        return xml.toString();
    }

}
