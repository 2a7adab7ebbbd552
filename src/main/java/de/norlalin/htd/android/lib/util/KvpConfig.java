/*
 * Holds the option lists parsed from a configuration XML node: kmTypes, controlQuestions,
 * countries and payTypes. The constructor runs parse, which clears all four collections and
 * refills them from the node's direct children, so a second parse replaces the earlier contents.
 * The maps keep document order and map each element name to its display name.
 */
package de.norlalin.htd.android.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KvpConfig{
    /**
     * These are public and the getters return them as they are, so callers share and can modify
     * the live collections.
     */
    public Map<String, String> kmTypes = new LinkedHashMap<String, String>();
    public Map<String, String> controlQuestions = new LinkedHashMap<String, String>();
    public Map<String, String> countries = new LinkedHashMap<String, String>();
    public Vector<String> payTypes = new Vector<String>();

    public KvpConfig(Node config_){
        parse(config_);
    }

    public Vector<String> getPayTypes(){
        return payTypes;
    }

    public Map<String, String> getKmTypes(){
        return kmTypes;
    }

    public Map<String, String> getCountries(){
        return countries;
    }

    public void parse( Node node_ ){
        kmTypes.clear();
        controlQuestions.clear();
        countries.clear();
        payTypes.clear();

        Node config = node_;
        // A null node falls back to a built-in default XML string parsed by XmlSerializer.
        if(config == null){
            config = XmlSerializer.parseXml("<kvpConfig><mode>0</mode><kmTypen><KM_DPA/><KM_REISEPASS/><KM_KREDITKARTE/><KM_EC/></kmTypen><bezTypen><BEZ_LEV/><BEZ_CREDITCARD/><BEZ_PREPAID/></bezTypen><agb>http://www.shop.example/portals/web/x/operator/agb.html</agb><ds>http://www.operator.example/de/Startseite/Interaktiv/Impressum#datenschutz</ds></kvpConfig>");
        }

        // Children are matched only by node name. Others, such as mode or whitespace text nodes,
        // are ignored.
        NodeList list = config.getChildNodes();

        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeName().equals("kmTypen")){
                // putAll adds to the cleared map, so a repeated kmTypen section adds keys and
                // overwrites earlier ones.
                kmTypes.putAll(parseEntries(list.item(i).getChildNodes()));
            } else if(list.item(i).getNodeName().equals("kontrollFragen")){
                controlQuestions.putAll(parseEntries(list.item(i).getChildNodes()));
            } else if(list.item(i).getNodeName().equals("countryList")){
                countries.putAll(parseEntries(list.item(i).getChildNodes()));
            } else if (list.item(i).getNodeName().equals("bezTypen")) {
                NodeList pays = list.item(i).getChildNodes();
                for (int j = 0; j < pays.getLength(); j++) {
                    // Each element child's own name is a payment type. Text nodes are skipped, and
                    // the Vector keeps duplicates.
                    if( pays.item(j).getNodeType() == Node.ELEMENT_NODE){
                        payTypes.add(pays.item(j).getNodeName());
                    }
                }
            } else if (list.item(i).getNodeName().equals("agb")) {
                String agb = list.item(i).getChildNodes().item(0).getNodeValue();
            } else if (list.item(i).getNodeName().equals("ds")) {
                String ds = list.item(i).getChildNodes().item(0).getNodeValue();
            } else if (list.item(i).getNodeName().equals("abbr")) {
                String abbr = list.item(i).getChildNodes().item(0).getNodeValue();
            }
        }
    }

    /**
     * Maps every element child's name to its displayName attribute if it has any attributes, and
     * to its own name otherwise. For example, <KM_EC/> maps KM_EC to KM_EC, and <DE
     * displayName="Germany"/> maps DE to Germany. A repeated name overwrites the value but keeps
     * its first position.
     */
    public Map<String, String>  parseEntries( NodeList kantenNodeList ){

        Map<String, String> result = new LinkedHashMap<String, String>();

        for( int i=0; i<kantenNodeList.getLength(); i++ ){
            if( kantenNodeList.item(i).getNodeType() == Node.ELEMENT_NODE ){
                String name = kantenNodeList.item(i).getNodeName();
                if( kantenNodeList.item(i).getAttributes() != null && kantenNodeList.item(i).getAttributes().getLength() > 0 ) {
                    String displayStr = kantenNodeList.item(i).getAttributes().getNamedItem("displayName").getNodeValue();
                    result.put(name, displayStr);
                } else {
                    result.put(name, name);
                }
            }
        }
        return result;
    }

}
