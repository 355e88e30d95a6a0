/*
 * Checked exception carrying the message of a failed read in readXMLToken.
 */
package JavaAPI;

public class XMLableException extends Exception
{
	public XMLableException()
	{
		super();
	}

	public XMLableException(String s)
	{
		super(s);
	}
}
