/*
 * Reads an "iq" element's id, from and type attributes and its query child.
 */
package unnamed;

import java.util.Hashtable;

public class IqPacket extends XmlElement
{
	public XmlElement getQuery()
	{
		return getChild("query");
	}

	public IqPacket(XmlElement parent, Hashtable attribs)
	{
		super(parent, attribs);
	}

	public String getTagName()
	{
		return "iq";
	}

	public IqPacket()
	{
	}

	public String getId()
	{
		return getAttribute("id");
	}

	/**
	 * Maps the type attribute case-sensitively: get 1, set 2, result 3, error 4, and a missing or
	 * other value gives -1.
	 */
	public int getType()
	{
		String t = getAttribute("type");
		if(t != null)
		{
			if(t.equals("get"))
			{
				return 1;
			}
			if(t.equals("set"))
			{
				return 2;
			}
			if(t.equals("result"))
			{
				return 3;
			}
			if(t.equals("error"))
			{
				return 4;
			}
		}
		return -1;
	}

	public String getFrom()
	{
		return getAttribute("from");
	}
}
