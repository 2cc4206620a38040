package com.cyroro.idldt.profiler;

public class Routine implements Comparable<Routine> 
    {

    private String  m_name;
    private boolean m_isSystem;
    private int	    m_count;
    private double  m_timeSelf;
    private double  m_timeChildren;

    /**
     * Name is null here; findRoutine sets it before using the instance as a search key.
     */
    public Routine () {
	this(null, false, 0, 0.0, 0.0);
    }

    public Routine(String name, boolean isSystem, 
		   int count, double timeSelf, double timeChildren) {

	m_name = name;
	m_isSystem=isSystem;
	m_count=count;
	m_timeSelf = timeSelf;
	m_timeChildren = timeChildren;
    }

    /**
     * get the name of the routine
     *	
     */

    public String getName () {
	return m_name;
    }

    public void setName (String name) {
	m_name = name;
    }

    public boolean getIsSystem() {
	return m_isSystem;
    }

    public void setIsSystem(boolean isSystem) {
	m_isSystem = isSystem;
    }

    public int getCount() {
	return m_count;
    }

    public void setCount (int count) {
	m_count = count;
    }

    public double getTimeSelf() {
	return m_timeSelf;
    }
    public void setTimeSelf (double timeSelf) {
	m_timeSelf = timeSelf;
    }

    public double getTimeChildren() {
	return m_timeChildren;
    }

    public void setTimeChildren (double timeChildren) {
	m_timeChildren = timeChildren;
    }


    // compareTo: So, Routine objects can be inserted into a sorted linked list, in RoutineList
	
    // Comparison in this list is performed by routine name only!
    @Override
    public int compareTo(Routine r){
	// Names compare case-sensitively, and the receiver's name must not be null. equals is not
	// overridden, so two Routines with the same name compare as 0 but are not equal.
	return m_name.compareTo(r.getName());	
    }
}
