/*
 * Reads one response XML node: the text of each child named "mode" picks how the node is parsed,
 * and getters expose the results. The fields start as empty strings, null or false, and keep those
 * values for any mode other than 0, 10 or 11.
 */
package de.norlalin.htd.android.lib.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModeResponse {
   public String tariffType = "";
   public String errorText = "";
   public String procRef = "";
   public KvpConfig unitInfo = null;
   public boolean controlQuestionAvailable = false;
   public String clientId = "";

   public ModeResponse(Node node) {
      NodeList childNodes = node.getChildNodes();

      for(int i = 0; i < childNodes.getLength(); ++i) {
         Node child = childNodes.item(i);
         if (child.getNodeName().compareTo("mode") == 0) {
            // The mode text must be a decimal int; otherwise parseInt throws NumberFormatException
            // out of the constructor.
            int mode = Integer.parseInt(child.getFirstChild().getNodeValue());
            switch(mode) {
            case 0:
               // Mode 0 passes the whole response node, not the mode child, to KvpConfig.
               this.unitInfo = new KvpConfig(node);
               break;
            case 10:
            case 11:
               // Modes 10 and 11 rescan every child of the node, i.e. the mode element's siblings,
               // for the error, process reference, tariff type, control-question flag and client
               // id.
               for(int j = 0; j < childNodes.getLength(); ++j) {
                  Node entry = childNodes.item(j);
                  if (entry.getNodeName().compareTo("err") == 0) {
                     this.errorText = entry.getFirstChild().getNodeValue();
                  } else if (entry.getNodeName().compareTo("procref") == 0) {
                     this.procRef = entry.getFirstChild().getNodeValue();
                  } else if (entry.getNodeName().compareTo("bezTyp") == 0) {
                     // An empty bezTyp element leaves tariffType as "".
                     if (entry.hasChildNodes()) {
                        this.tariffType = entry.getFirstChild().getNodeValue();
                     }
                  } else if ("isControlQuestionAvailable".equals(entry.getNodeName())) {
                     controlQuestionAvailable = Boolean.parseBoolean(entry.getFirstChild().getNodeValue());
                  } else if ("clientId".equals(entry.getNodeName())) {
                     clientId = entry.getFirstChild().getNodeValue();
                  }
               }
            }
         }
      }
   }

   public String getTariffType() {
      return this.tariffType;
   }

   public String getError() {
      return this.errorText;
   }

   public String getProcRef() {
      return this.procRef;
   }

   public KvpConfig getUnitInfo() {
      return this.unitInfo;
   }

   public boolean isControlQuestionAvailable() {
      return controlQuestionAvailable;
   }

   public String getClientId() {
      return clientId;
   }
}
