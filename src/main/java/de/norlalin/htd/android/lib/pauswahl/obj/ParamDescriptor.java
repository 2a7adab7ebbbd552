/*
 * Reads one step description from the title, hint, filter and param children of an XML node and
 * maps the param name to a step code. The codes match the step indices in
 * ParamSelector.resolveStep, for example area 1 and time 2; an unknown name gives -1.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParamDescriptor {

    public static int parseParamType(String str) {
	// The match is exact and case-sensitive, and a null argument throws.
	if (str.compareTo("time") == 0) {
	    return 2;
	} else if (str.compareTo("area") == 0) {
	    return 1;
	} else if (str.compareTo("user") == 0) {
	    return 3;
	} else if (str.compareTo("comf") == 0) {
	    return 4;
	} else if (str.compareTo("qual") == 0) {
	    return 5;
	} else if (str.compareTo("ts") == 0) {
	    return 0;
	}
	return -1;
    }

    public String title = "";
    public String hint = "";
    public String filter = "";
    public int paramType = -1;

    public ParamDescriptor(Node textNode) {
	NodeList cNl = textNode.getChildNodes();
	for (int j = 0; j < cNl.getLength(); j++) {
	    Node assetNode = cNl.item(j);
	    if (assetNode.getNodeName().compareTo("title") == 0) {
		// Title and hint fall back to an empty string when their element has no text child.
		try {
		    title = assetNode.getChildNodes().item(0).getNodeValue();
		} catch (Exception e) {
		    title = "";
		}
	    } else if (assetNode.getNodeName().compareTo("hint") == 0) {
		try {
		    hint = assetNode.getChildNodes().item(0).getNodeValue();
		} catch (Exception e) {
		    hint = "";
		}
	    } else if (assetNode.getNodeName().compareTo("filter") == 0) {
		// Filter and param have no such fallback: an empty element leaves item(0) null and the
		// constructor throws. When a child name repeats, the later value overwrites the earlier
		// one.
		filter = assetNode.getChildNodes().item(0).getNodeValue();
	    } else if (assetNode.getNodeName().compareTo("param") == 0) {
		paramType = parseParamType(assetNode.getChildNodes().item(0)
                        .getNodeValue());
	    }
	}
    }

    public String getFilter() {
	return filter;
    }

    public String getHint() {
	return hint;
    }

    public int getParamType() {
	return paramType;
    }

    public String getTitle() {
	return title;
    }

}
