/*
 * Keeps a list of nodes for IDL class structures, sorted by name, and links each node to its
 * superclass and subclass nodes. A superclass that has not been added yet gets a placeholder node
 * that holds only its name. Lookups use a binary search whose comparator compares lowercased
 * names, so every insertion goes at the position that search reports. add and remove change links
 * on both ends, so a parent's subclass list and a child's superclass list stay in agreement. sync
 * walks a compilation unit's structure nodes and reaches syncAddNode or syncRemoveNode by
 * reflection, and these call add or remove; the node list and comparator are static and shared by
 * all instances.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLStructure;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * An instance of DOMStructureGraph represents the inheritance graph of IDL classes.   Each node is a class,
 * linked to its superclasses and its subclasses.   A class that is only known as a superclass of another one
 * gets a placeholder node until its own structure is added.
 */
public class DOMStructureGraph
{
    private static final long serialVersionUID = 1L;
	private final boolean DEBUG = false;
	
	public enum Orientation {
		SUPERCLASSES, SUBCLASSES
	}
	
	/**
	 * Only set and read through setOrientation and getOrientation; nothing shown here uses it to
	 * choose a traversal.
	 */
	Orientation m_orientation = Orientation.SUPERCLASSES;
	
    /**
     * Kept sorted by lowercased class name, which find relies on, so entries may only be inserted
     * at the index derived from find's result.
     */
    public static Vector<GraphNode> m_nodes;
    static GraphNodeComparator m_searchComparator;
	protected Method m_syncAdd;
	protected Method m_syncRemove;
	
    public DOMStructureGraph()
    {
        m_nodes = new Vector<GraphNode>(1000, 100);
        m_searchComparator = new GraphNodeComparator();
        
        // Both handlers are resolved once here, so sync only picks one of them; lookupMethod
        // yields null for a name it cannot resolve.
        m_syncAdd = lookupMethod("syncAddNode");
        m_syncRemove = lookupMethod("syncRemoveNode");
    }

    public synchronized void add(IDLStructure s)
    {
        GraphNode n = null;
        int x;
        // A negative result means the class has no node yet, and -x - 1 turns that result into the
        // sorted insertion index.
        if ((x = find(s.getElementName())) < 0)
        {
            n = new GraphNode(s);
            m_nodes.add(-x - 1, n);
        }
        else
        {
            // An existing node may be a placeholder made earlier for some class's superclass; it
            // is upgraded in place so that its subclass links are kept.
            n = m_nodes.get(x);
            n.m_substantial = true;
        	n.m_structure = s;
        }

        // Find the superclasses of the incoming structure & map them to the node that was identified.
        String[] supers = s.getSuperclassNames();
        for (int i = 0; i < supers.length; i++)
        {
            GraphNode parent = null;

            // An unknown superclass gets a placeholder at its sorted position, so a later add of
            // that class finds and upgrades the placeholder.
            if ((x = find(supers[i])) >= 0)
                parent = m_nodes.get(x);
            else
            {
                parent = new GraphNode(supers[i]);
                m_nodes.add(-x - 1, parent);
            }

            // Linking in both directions lets remove detach the node from either side.
            parent.addSubclass(n);
            n.addSuperclass(parent);
        }

    }

    public synchronized void remove(IDLStructure s)
    {
        GraphNode n;
        int x = find(s.getElementName());

        if (x >= 0)
        {
            n = m_nodes.get(x);

            // A class that still has subclasses becomes a placeholder again and is not deleted: it
            // drops its own superclass links, but its subclasses still point at it.
            if (n.m_subclasses.size() > 0)
            {
                for (int i = 0; i < n.m_superclasses.size(); i++)
                    (n.m_superclasses.get(i)).removeSubclass(n);
                n.m_superclasses.clear();
                n.m_substantial = false;
            }
            // This node is safe to completely remove.
            else
            {
                // A node with no subclasses is detached from each parent before it leaves the
                // list, so no parent keeps a link to it.
                for (int i = 0; i < n.m_superclasses.size(); i++)
                    (n.m_superclasses.get(i)).removeSubclass(n);
                for (int i = 0; i < n.m_subclasses.size(); i++)
                    (n.m_subclasses.get(i)).removeSuperclass(n);

                m_nodes.remove(x);
            }
        }
    }

    public synchronized void clear()
    {
        m_nodes.clear();
    }

    public void setOrientation(Orientation orientation) {
    	m_orientation = orientation;
    }
    public Orientation getOrientation() {
    	return m_orientation;
    }
    
    /** Returns the index into m_nodes of the graph node that matches the given class name.   If the name is not found,
     * the return value is the negative value of the position where the name "would be" at.
     * 
     * By a coincidence, if you take the return value x of this function and do x = -x - 1, 
     * the result is the exact location in the m_nodes vector that the item would
     * have to be inserted (to keep the vector sorted).
     */
    private synchronized static int find(String key)
    {
        // For example, with nodes "Alpha" and "Gamma", the key "beta" returns -2, and -(-2) - 1 =
        // 1 places it between them.
        int x = Collections.binarySearch(m_nodes, key, m_searchComparator);
        return x;
    }

    private synchronized static GraphNode findNodeByName(String key)
    {
        int x = find(key);

        if (x >= 0)
            return m_nodes.get(x);
        else
            return null;
    }

    /**
     * Returns null for a null structure or an unknown name; because matching ignores case, the
     * result may be a placeholder node.
     */
    public synchronized static GraphNode findNodeByStructure(IIDLStructure s)
    {
        if (s == null)
            return null;
        else
            return findNodeByName(s.getElementName());
    }

    public class GraphNode
    {
        String m_name;
        /**
         * True when the node was built from a structure, false for a placeholder known only as a
         * superclass name.
         */
        boolean m_substantial;
        public Vector<GraphNode> m_superclasses;
        public Vector<GraphNode> m_subclasses;
        public IDLStructure m_structure;

        public GraphNode(IDLStructure s)
        {
            m_superclasses = new Vector<GraphNode>(4);
            m_subclasses = new Vector<GraphNode>(4);
            m_structure = s;
            // A null structure gives the literal name "null", which then sorts like any other
            // name.
            m_name = (s == null ? "null" : s.getElementName());
            m_substantial = true;
        }

        public GraphNode(String s)
        {
            m_superclasses = new Vector<GraphNode>(4);
            m_subclasses = new Vector<GraphNode>(4);
            m_name = s;
            m_substantial = false;
        }

        public void addSuperclass(GraphNode n)
        {
            m_superclasses.add(n);
        }

        public void addSubclass(GraphNode n)
        {
            m_subclasses.add(n);
        }

        public void removeSuperclass(GraphNode n)
        {
            m_superclasses.remove(n);
        }

        public void removeSubclass(GraphNode n)
        {
            m_subclasses.remove(n);
        }

        /**
         * Ancestors and descendants print four spaces deeper than the header, and each further
         * generation printed by the recursion goes two spaces deeper.
         */
        public void print(int indentation)
        {
            String spaces = "";
            for (int i = 0; i < indentation; i++)
                spaces += " ";

            System.out.printf("%s--- Class: %s ----------\n", spaces, m_name);

            if (m_superclasses.size() > 0)
            {
                System.out.printf("%s  Super-Classes:\n", spaces);
                printSupers(indentation + 4);
            }

            if (m_subclasses.size() > 0)
            {
                System.out.printf("%s  Sub-Classes:\n", spaces);
                printSubs(indentation + 4);
            }
        }

        public void printSupers(int indentation)
        {
            GraphNode n;
            String spaces = "";
            for (int i = 0; i < indentation; i++)
                spaces += " ";

            for (int i = 0; i < m_superclasses.size(); i++)
            {
                n = m_superclasses.get(i);
                System.out.printf("%s%s\n", spaces, n.m_name);
                n.printSupers(indentation + 2);
            }
        }

        public void printSubs(int indentation)
        {
            GraphNode n;
            String spaces = "";
            for (int i = 0; i < indentation; i++)
                spaces += " ";

            for (int i = 0; i < m_subclasses.size(); i++)
            {
                n = m_subclasses.get(i);
                System.out.printf("%s%s\n", spaces, n.m_name);
                n.printSubs(indentation + 2);
            }
        }
    }

    protected class GraphNodeComparator implements Comparator<Object>
    {
        public int compare(Object o1, Object o2)
        {
            // Accepts a String or a GraphNode, so binarySearch can compare a plain name key with
            // list elements; any other type fails the cast.
            String s1 = (o1 instanceof String ? (String) o1 : ((GraphNode) o1).m_name);
            String s2 = (o2 instanceof String ? (String) o2 : ((GraphNode) o2).m_name);

            // Lowercasing makes names such as "Foo" and "foo" equal, so they share one node.
            s1 = s1.toLowerCase();
            s2 = s2.toLowerCase();

            return s1.compareTo(s2);
        }
    }
    
    public void DebugOut(String format, Object... args)
    {
    }
    
    public synchronized void sync(IIDLCompilationUnit cu, boolean adding)
    {
        Method m = (adding ? m_syncAdd : m_syncRemove);
        // 3 selects the structure nodes
        cu.visitDescendantsOfType(3, this, m, null);
    }
    
	/**
	 * Only class structures enter the graph and other structures are skipped, yet TRUE is returned
	 * for every node.
	 */
	public Boolean syncAddNode(IDOMNode n, Object callData)
	{
		IDLStructure s = (IDLStructure) n;
		
	    if (s.isClass())
	        add(s);
	    
	    return Boolean.TRUE;
	}
    
	public Boolean syncRemoveNode(IDOMNode n, Object callData)
	{
		// Unlike syncAddNode this does not check isClass; remove acts only when a node with the
		// structure's name, compared without case, exists.
		remove((IDLStructure) n);
	    return Boolean.TRUE;
	}

	protected Method lookupMethod(String methodName)
	{
		// Each handler has to be public and take exactly (IDOMNode, Object), because getMethod
		// finds only public methods with matching parameters; looking it up on the runtime class
		// lets a subclass's override be found.
		Class<?>[] parameterTypes = new Class<?>[] { IDOMNode.class, Object.class };
		java.lang.reflect.Method m = null;
		
		try {
			m = this.getClass().getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) { e.printStackTrace(); }
		
		return m;
	}

    public void print()
    {
    }
}
