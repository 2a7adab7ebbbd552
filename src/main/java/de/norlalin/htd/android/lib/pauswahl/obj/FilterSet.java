/*
 * Reads integer filter values from the child elements of one XML element into five public fields.
 * Each field stays -1 when its child is missing or cannot be read.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FilterSet {

	/**
	 * -1 means no value was read; a failed parse also leaves -1.
	 */
	public int area=-1;
	public int time=-1;
	public int user=-1;
	public int comfort=-1;
	public int quality=-1;

	public FilterSet(Node set)
	{	
		NodeList l = set.getChildNodes();
		for (int i=0;i<l.getLength();i++)
		{
			Node nd = l.item(i);
			
			// Children are matched by exact name, where "qual" fills quality and "comf" fills
			// comfort; any other child, including text nodes between elements, is ignored. A
			// repeated element overwrites the earlier value.
			if (nd.getNodeName().compareTo("area") == 0)
			{
				try
				{
					this.area = Integer.parseInt(nd.getChildNodes().item(0).getNodeValue());
				}
				catch(Exception ex)
				{
					// Any failure, such as an element with no children (item(0) is then null) or
					// text like "abc", resets the field to -1, even if an earlier element had set
					// it.
					area=-1;
				}
			}
			else
				if (nd.getNodeName().compareTo("time") == 0)
				{
					try
					{
						this.time= Integer.parseInt(nd.getChildNodes().item(0).getNodeValue());
					}
					catch(Exception ex)
					{
						time=-1;
					}
				}
				else
					if (nd.getNodeName().compareTo("user") == 0)
					{
						try
						{
							this.user = Integer.parseInt(nd.getChildNodes().item(0).getNodeValue());
						}
						catch(Exception ex)
						{
							user=-1;
						}
					}
					else
						if (nd.getNodeName().compareTo("qual") == 0)
						{
							try
							{
								this.quality = Integer.parseInt(nd.getChildNodes().item(0).getNodeValue());
							}
							catch(Exception ex)
							{
								quality=-1;
							}
						}
						else
							if (nd.getNodeName().compareTo("comf") == 0)
							{
								try
								{
									this.comfort = Integer.parseInt(nd.getChildNodes().item(0).getNodeValue());
								}
								catch(Exception ex)
								{
									comfort=-1;
								}
							}
									
		}
	}
}
