package com.dorvilix.webapp;

import com.dorvilix.webapp.spcon.SpConnection;
import com.dorvilix.webapp.spcon.SpConnectionManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet sends files from the S-PLUS server to the requesting client.
 * To use it, specify in a URI the S-PLUS file to send, by its path in the
 * server's working folder; absolute paths and paths leading out of that
 * folder through <code>..</code> are refused.  For example, to set
 * <code>prog/box.jml</code> as the file to send, use
 * <pre>...?file=prog/box.jml</pre>
 * To specify the content type of the file, use <i>contentType</i>, as in
 * <pre>
 * ...?file=prog/box.jml&contentType=image/jml
 * </pre>
 * To request that S-PLUS delete the file on the server after transmitting it,
 * use <i>deleteFile</i> with <i>true</i> or <i>yes</i>, as in
 * <pre>...&deleteFile=true</pre>
 */
public class DownloadServlet extends HttpServlet
{
	/**
	 * The SpConnectionManager that provides connections to S-PLUS.
	 */
	protected SpConnectionManager m_mgr = null;


	/**
	 * Initializes the servlet.
	 * @exception ServletException if an exception has occured that
	 *  interferes with the servlet's normal operation
	 */
	public void init() throws ServletException
	{
		m_mgr = SpConnectionManager.getManager(getServletContext());
	} // init


	/**
	 * Called by the servlet container to indicate to a servlet that
	 * the servlet is being taken out of service.
	 */
	public void destroy()
	{
	} // destroy


	/**
	 * Services GET requests.
	 * @param req a {@link javax.servlet.http.HttpServletRequest
	 *            HttpServletRequest} that encapsulates the request
	 *            to the servlet
	 * @param resp a {@link javax.servlet.http.HttpServletResponse
	 *             HttpServletResponse} that encapsulates the
	 *             response from the servlet
	 * @exception ServletException if the request could not be handled
	 * @exception IOException if an input or output error is detected
	 *                        when the servlet handles the GET
	 *                        request
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
														throws ServletException, IOException
	{
		respond(req, resp);
	} // doGet


	/**
	 * Services POST requests.
	 * @param req a {@link javax.servlet.http.HttpServletRequest
	 *            HttpServletRequest} that encapsulates the request
	 *            to the servlet
	 * @param resp a {@link javax.servlet.http.HttpServletResponse
	 *             HttpServletResponse} that encapsulates the
	 *             response from the servlet
	 * @exception ServletException if the request could not be handled
	 * @exception IOException if an input or output error is detected
	 *                        when the servlet handles the POST
	 *                        request
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
														throws ServletException, IOException
	{
		respond(req, resp);
	} // doPost


	/**
	 * Responds to the user request.
	 * @param req a {@link javax.servlet.http.HttpServletRequest
	 *            HttpServletRequest} that encapsulates the request
	 *            to the servlet
	 * @param resp a {@link javax.servlet.http.HttpServletResponse
	 *             HttpServletResponse} that encapsulates the
	 *             response from the servlet
	 * @exception IOException if an input or output error is detected
	 *                        when the servlet handles the request
	 */
	protected void respond(HttpServletRequest req, HttpServletResponse resp)
														throws IOException
	{
		// get request parameters
		String strFileName = req.getParameter("file");
		boolean bDelete = false;
		String strDelete = req.getParameter("deleteFile");
		if (strDelete != null)
		{
			bDelete = strDelete.equalsIgnoreCase("true")
				|| strDelete.equalsIgnoreCase("yes");
		} // endif

		// keep the file inside the S-PLUS server's working folder
		String strPath = "/" + strFileName + "/";
		if (strPath.startsWith("//") || strPath.contains("/../"))
		{
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		} // endif

		// get the content type
		String strContentType = req.getParameter("contentType");
		if (strContentType != null)
		{
			resp.setContentType(strContentType);
		} // endif

		// connect to S-PLUS
		SpConnection con = m_mgr.checkOutConnection();
		
		try
		{
			// have S-PLUS send the file to the response stream
			con.getRemoteFile(strFileName, resp.getOutputStream(), bDelete);
		}
		finally
		{
			// close the S-PLUS connection
			m_mgr.checkInConnection(con);
		} // endtry

	} // respond

} // DownloadServlet
