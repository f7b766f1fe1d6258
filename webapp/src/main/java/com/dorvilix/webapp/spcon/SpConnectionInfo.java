/*
 * Holds a snapshot of pooled connections split by status into active and inactive lists, for
 * display. addConnection sorts each connection using ObjPool.isActiveStatus. The accessors then
 * read back names, hosts, IDs, remove flags, status labels and errors by index into one list or
 * the other, so an index is only meaningful for the list that accessor names.
 */
package com.dorvilix.webapp.spcon;

import java.util.Vector;

/**
 * Contains info about S+ connections
 */

public class SpConnectionInfo
{
    /**
     * m_vnStatus runs parallel to m_vActiveConnection, so entry i holds the status of active
     * connection i; inactive connections keep no status.
     */
    protected Vector 
        m_vActiveConnection, 
        m_vnStatus, 
        m_vInactiveConnection;

    public SpConnectionInfo()
    {
        m_vActiveConnection = new Vector();
        m_vnStatus = new Vector();
        m_vInactiveConnection = new Vector();
    }

    public void addConnection(PooledConnection pcon, int nStatus)
    {
        if (ObjPool.isActiveStatus(nStatus))
        {
            m_vActiveConnection.add(pcon);
            // Added together with the connection so that both vectors keep the same length.
            m_vnStatus.add(new Integer(nStatus));
        }
        else
        {
            m_vInactiveConnection.add(pcon);
        }
    }

    public int getTotalConnectionCount()
    {
        return
            m_vActiveConnection.size() + 
            m_vInactiveConnection.size();
    }

    public int getActiveConnectionCount()
    {
        return m_vActiveConnection.size();
    }

    public int getInactiveConnectionCount()
    {
        return m_vInactiveConnection.size();
    }

    public String getActiveStatus(int index)
    {
        // Unboxes the stored status; any value other than the three listed constants shows as
        // "(unknown)".
        switch ((Integer)m_vnStatus.get(index))
        {
            case ObjPool.AVAILABLE:
                return "Available";

            case ObjPool.CHECKED_OUT:
                return  "In use";

            case ObjPool.INACTIVE:
                return "Inactive";

            default:							
                return   "(unknown)";
        }
    }

    public String getActiveFriendlyName(int index)
    {
        return ((SpConnection)m_vActiveConnection.get(index)).getFriendlyName();
    }

    public String getInactiveFriendlyName(int index)
    {
        return ((SpConnection)m_vInactiveConnection.get(index)).
                getFriendlyName();
    }

    /**
     * Reads the inactive list, so index ranges over getInactiveConnectionCount().
     */
    public String getLastError(int index)
    {
        return ((SpConnection)m_vInactiveConnection.get(index)).getLastError();
    }

    public String getActiveHost(int index)
    {
        return ((SpConnection)m_vActiveConnection.get(index)).getHost();
    }

    public String getInactiveHost(int index)
    {
        return ((SpConnection)m_vInactiveConnection.get(index)).getHost();
    }

    public int getActiveID(int index)
    {
        return ((PooledConnection)m_vActiveConnection.get(index)).getID();
    }

    public int getInactiveID(int index)
    {
        return ((PooledConnection)m_vInactiveConnection.get(index)).getID();
    }

    /**
     * Indexes the active list, unlike getInactiveRemoveFlag.
     */
    public boolean getRemoveFlag(int index)
    {
        return ((PooledConnection)m_vActiveConnection.get(index)).getRemoveFlag();
    }

    public boolean getInactiveRemoveFlag(int index)
    {
        return ((PooledConnection)m_vInactiveConnection.get(index)). 
                getRemoveFlag();
    }
}
