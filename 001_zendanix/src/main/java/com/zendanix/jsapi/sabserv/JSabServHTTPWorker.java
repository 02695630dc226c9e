/*
 * Builds the index page that HTTPWorker serves for the root or empty path. It reads a template
 * resource and expands its SabreML tags in a fixed order. Variable declarations are gathered into
 * a map and removed, then every value tag is replaced from that map, then one ForEach block is
 * repeated once per session listed by the shared JSabServ.jsabServLockUtil. Because values are
 * substituted before the ForEach pass, value tags inside the row template are already resolved
 * when rows are copied. The result replaces the base class's fixed "not found" page.
 */
package com.zendanix.jsapi.sabserv;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.util.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>Worker to handle an HTTP client's request in its own thread.</p> 
 * 
 */
public class JSabServHTTPWorker extends HTTPWorker
{

	/**
	 * Constructor
	 *
	 * @param workerPriority - The Thread priority of this object
	 * @param idleWorkers - A registration queue 
	 * @param docRoot - The resource directory files are served from
	 */
	public JSabServHTTPWorker(int workerPriority,ObjectFIFO idleWorkers, String docRoot)
	{
		// Registration with the idle queue and storing docRoot are done by HTTPWorker; this class
		// adds only the page generation.
		super(workerPriority,idleWorkers, docRoot);
	}

	public StringBuffer generateDynamicHTMLContent() throws IOException{
		
		
			StringBuffer contentBuffer = new StringBuffer();		
		
			String indexFileName = "/com/zendanix/jsapi/sabserv/docroot/index.sabreml";
			HashMap varMap = new HashMap();
			InputStream is = this.getClass().getResourceAsStream(indexFileName);		

			if(is!=null)
			{
				byte[] buf =new byte[2*1024];		
				ByteBuffer bb = null; 
				int n = 0;
				int size = 0;
				try
				{
				// Reads in chunks of up to 2 KB into a growing buffer, so a template of any length
				// is read whole; an empty resource leaves bb null and content becomes "".
				while((n = is.read(buf)) != -1)
				{
					size+=n;
					if (null==bb)
					{
						bb = new ByteBuffer(n);
					}
					bb.append(buf,0,n);
				}
				}
				finally
				{
					is.close();
				}
				String content = null == bb ? "": bb.toString();

				String varName = null;
				
				//Fetch all variables                       
				int varStartIndex = content.indexOf("[SabreML:Variable:");
				while(varStartIndex != -1)
				{
					int varTypeStartIndex = varStartIndex + "[SabreML:Variable:".length();					
					// Type, name and value are split on the next ':' or ']', so a value cannot
					// contain ']'; a declaration missing either delimiter makes substring throw
					// StringIndexOutOfBoundsException out of this method.
					String varType = content.substring(varTypeStartIndex,content.indexOf(":",varTypeStartIndex)); //Get the Variable Type
					int varNameStartIndex = varTypeStartIndex + varType.length() + 1; 					
					varName = content.substring(varNameStartIndex,content.indexOf(":",varNameStartIndex)); //Get the Variable Name					
					int varValStartIndex = varNameStartIndex + varName.length() + 1;					
					String varVal = content.substring(varValStartIndex,content.indexOf("]",varValStartIndex)); //Get the Variable Value and add it to the HashMap					
					// Example: "[SabreML:Variable:String:title:Sessions]" maps title to
					// "Sessions"; a later declaration of the same name overwrites the earlier
					// value.
					varMap.put(varName, varVal);
					String tempCont = "[SabreML:Variable:"+ varType	+ ":" + varName	+ ":" + varVal+ "]";			
					// Removing every copy of the declaration is what lets the next indexOf move
					// on, so the loop ends once no declarations remain.
					content = replace(content,tempCont,"");
					varStartIndex = content.indexOf("[SabreML:Variable:");					
				}					

				//Substitute the values for all the occurences of the variable in the content
				int valStartIndex = content.indexOf("[SabreML:Value:");
				while(valStartIndex != -1)
				{
					int varNameStartIndex = valStartIndex + "[SabreML:Value:".length();
					varName = content.substring(varNameStartIndex,content.indexOf("]",varNameStartIndex));
					String tempCont = "[SabreML:Value:"+ varName + "]";			
					try{
						// An unknown name makes varMap.get return null, and the resulting
						// exception is caught below to print "Undefined Variable:" plus the name
						// instead.
						content = replace(content,tempCont,varMap.get(varName).toString());
					}
					catch (Exception e)
					{
						content = replace(content,tempCont,"Undefined Variable:"+varName);
					}
					valStartIndex = content.indexOf("[SabreML:Value:");
				}

				//Substitute the For EACH Loops
				int startIndex = content.indexOf("[SabreML:ForEach:sessionVO:In:JSabserv.sessions]");
				if(startIndex != -1)
				{
					int endEachIndex = content.indexOf("[SabreML:EndForEach]");
					if(endEachIndex != -1)
					{
						// The row template starts one character after the ForEach tag and ends
						// just before the first EndForEach tag.
						String dataRow = content.substring(startIndex + "[SabreML:ForEach:sessionVO:In:JSabserv.sessions]".length() + 1 , endEachIndex);		
						String tempDataRow = "";
						String lastSenderApplication = "";
						String sessName = "";
						String lnIata = "";
						StringBuffer otherApplicationNames = null;

						//Fetch the collection
						ArrayList sessionVOs = JSabServ.jsabServLockUtil.getJSabServSessions();
						//replace variables from the collection
						StringBuffer dataRows = new StringBuffer();
						Iterator iter = sessionVOs.iterator();
						while(iter.hasNext())
						{
							tempDataRow = dataRow;
							otherApplicationNames = null;
							JSabServLockUtil.SessionVO sessionVO = (JSabServLockUtil.SessionVO) iter.next();
							try
							{	
								// The last sender, when present, supplies both the application and
								// session names shown in the row; otherwise the session's own
								// names are used.
								if(sessionVO.getLastSender() != null)
								{	
									lastSenderApplication = sessionVO.getLastSender().getApplicationName();
									sessName = sessionVO.getLastSender().getSessionName();
								}
								else
								{
									lastSenderApplication = sessionVO.getAppName();
									sessName = sessionVO.getSessionName();
								}	
								ArrayList otherApplicationNamesArr = sessionVO.getApplicationNames();
								// Joins every other application name with commas, compared
								// ignoring case. Example: names [A, B, C] with last sender B give
								// "A,C".
								for(int i = 0 ; i < otherApplicationNamesArr.size(); i++)
								{
									if(!lastSenderApplication.equalsIgnoreCase((String)otherApplicationNamesArr.get(i)))
									{									
										if(otherApplicationNames == null)
										{
											otherApplicationNames = new StringBuffer((String)otherApplicationNamesArr.get(i));
										}
										else
										{
											otherApplicationNames.append(",");
											otherApplicationNames.append(otherApplicationNamesArr.get(i));	 
										}
									}
								}
								lnIata = sessionVO.getSession().getLineIaTa().toString();

									
								tempDataRow = replace(tempDataRow, "[SabreML:sessionVO:SessionName]", sessName);
								tempDataRow = replace(tempDataRow, "[SabreML:sessionVO:LastSenderApplication]", lastSenderApplication);
								tempDataRow = replace(tempDataRow, "[SabreML:sessionVO:LNIATA]", lnIata);
								if(otherApplicationNames != null)
								{
								tempDataRow = replace(tempDataRow, "[SabreML:sessionVO:OtherApplications]", otherApplicationNames.toString());
								}
								else
								{
									tempDataRow = replace(tempDataRow, "[SabreML:sessionVO:OtherApplications]", "");
								}
									
								// The row is appended only after all replacements succeed, so a
								// SABREException thrown in this block leaves that session out of
								// the page.
								dataRows.append(tempDataRow);						
							}
							catch(SABREException e)
							{
								Log.error("Exception in HTTPWorker.processInputStream() " + e);							
							}

						}
						// Every copy of the template text is swapped for the generated rows before
						// the tags themselves are removed.
						content = replace(content,dataRow,dataRows.toString());						
						content = replace(content, "[SabreML:ForEach:sessionVO:In:JSabserv.sessions]", "");		 			
						content = replace(content, "[SabreML:EndForEach]", "");
					}
					else
					{
						content	= "Syntax Error <br> No [SabreML:EndEach] found!";	
					}
				}
				else 
				{
					// Without a ForEach tag the whole page, including substituted values, is
					// replaced by this message.
					content	= "Syntax Error";
				}
				contentBuffer = new StringBuffer(content);

				return contentBuffer;
			}
			else
			{
				String gifFileName = "sabreHoldingsLogo.gif";
				contentBuffer.append("<img src='"+gifFileName+"' />");
				contentBuffer.append("HTTP/1.0 404 Index File Not Found");
				return contentBuffer;
			}						

		
	}
	
}//end of JSabServHTTPWorker
