package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLSysVar;

import java.util.Vector;

public class DOMSysVarList extends DOMNodeList
{
    public DOMSysVarList()
    {
        super(4, 64, 8);
    }

    /**
     * Support a bizarre combination of things specifically for supporting CodeAssist.  Lots of options here, hence a different interface.  See
     * DOMNodeList->findRange(key) for a detailed description of key.
     */
    public synchronized IIDLSysVar[] findSystemVariables(String theKey, int flags)
    {
        boolean doNames  = (flags & 0x800) == 0;
        boolean doStarts = (flags & 0x200) != 0;
        String key = theKey.toUpperCase();

        Vector<IDOMNode> v = new Vector<IDOMNode>(256, 128);
        // Bit 0x800 skips the name filter and returns every system variable.
        Range range = (doNames ? findRange(key, doStarts) : new Range(0, m_list.size() - 1));

        if ((range.first >= 0) && (range.last >= 0))
            for (int i = range.first; i <= range.last; i++)
                v.add(getItemValue(i));

        // Every item must be an IIDLSysVar, or storing it into this array throws
        // ArrayStoreException.
        return v.toArray(new IIDLSysVar[v.size()]);
    }
}
