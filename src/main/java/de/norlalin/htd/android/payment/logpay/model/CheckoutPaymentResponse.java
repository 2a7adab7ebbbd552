/*
 * Holds the result of a checkout payment call read from a DOM node: paymentId, accountAlias,
 * accountMd5, redirectUrl and the needToCheckout flag. The constructor runs parse. parse descends
 * into a direct child named checkoutPaymentResponse when one exists, otherwise it reads the given
 * node's own children. It fills the public fields from element names that match. A field whose
 * element is missing keeps its default: null for the strings and false for needToCheckout.
 */
package de.norlalin.htd.android.payment.logpay.model;

import de.norlalin.htd.android.lib.util.XmlSerializer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckoutPaymentResponse {

    public String accountAlias;
    public String accountMd5;
    public String paymentId;
    public String redirectUrl;
    public boolean needToCheckout;

    public CheckoutPaymentResponse(Node node) {
        parse(node);
    }

    public String getAccountAlias() {
        return accountAlias;
    }

    public String getAccountMd5() {
        return accountMd5;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public boolean getNeedToCheckout() {
        return needToCheckout;
    }

    @Override
    public String toString() {
        // Lists the four string fields, and a null field prints as "null"; needToCheckout is not
        // included.
        String retval = new String();
        retval += "[paymentId = " + this.paymentId + ", accountAlias = " + this.accountAlias + ", accountMd5 = " + this.accountMd5 + ", redirectUrl = " + this.redirectUrl + "]";
        return retval;
    }

    public void parse(Node node) {
        NodeList coNodes = node.getChildNodes();
        NodeList childNodes = coNodes;
        // Only the first child named checkoutPaymentResponse is used, because the break ends the
        // search there.
        for (int i = 0; i < coNodes.getLength(); ++i) { //Skip first level
            Node childNode = coNodes.item(i);
            if (childNode.getNodeName().equals("checkoutPaymentResponse"))
            {
                childNodes = childNode.getChildNodes();
                break;
            }
        }
        for (int i = 0; i < childNodes.getLength(); ++i) {
            Node childNode = childNodes.item(i);
            // Non-element nodes such as whitespace text are ignored, and unknown element names
            // leave every field untouched.
            if (childNode.getNodeType() == Node.ELEMENT_NODE)
            {
                if (childNode.getNodeName().equals("accountAlias")){
                    accountAlias = XmlSerializer.getNodeText(childNode);
                }
                else if (childNode.getNodeName().equals("accountMd5")){
                    accountMd5 = XmlSerializer.getNodeText(childNode);
                }
                else if (childNode.getNodeName().equals("paymentId")){
                    paymentId = XmlSerializer.getNodeText(childNode);
                }
                else if (childNode.getNodeName().equals("redirectUrl")){
                    redirectUrl = XmlSerializer.getNodeText(childNode);
                }
                else if (childNode.getNodeName().equals("needToCheckout")){
                    // parseBoolean yields true only for "true" in any letter case, so "yes", "1"
                    // or a null text all give false.
                    needToCheckout = Boolean.parseBoolean(XmlSerializer.getNodeText(childNode));
                }
            }
        }
    }
}
