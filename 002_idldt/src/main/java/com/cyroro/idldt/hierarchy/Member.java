package com.cyroro.idldt.hierarchy;

import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLField;
import com.cyroro.idldt.core.dom.IIDLRoutine;

/**
 * One row of the members list of the hierarchy view: a field or a routine of a class, possibly
 * inherited from a superclass or defined in a file of its own (separate).
 */
public class Member implements Comparable<Member> {
    IIDLCUMember _member;
    boolean _inherited;
    /** The compilation unit the member is shown for; the special case may set it. */
    IIDLCompilationUnit _icu;
    /** True for a member that is not defined in the file the hierarchy was opened for. */
    boolean _separate;

    public Member(IIDLField field) {
        this(field, false, field.getCompilationUnit());
    }

    public Member(IIDLField field, boolean inherited, IIDLCompilationUnit icu) {
        _member = field;
        _inherited = inherited;
        _icu = icu;
    }

    public Member(IIDLRoutine routine) {
        this(routine, false, routine.getCompilationUnit(), false);
    }

    public Member(IIDLRoutine routine, boolean inherited, IIDLCompilationUnit icu) {
        this(routine, inherited, icu, false);
    }

    public Member(IIDLRoutine routine, boolean inherited, IIDLCompilationUnit icu, boolean separate) {
        _member = routine;
        _inherited = inherited;
        _icu = icu;
        _separate = separate;
    }

    public IIDLCUMember getCUMember() {
        return _member;
    }

    public IIDLCompilationUnit getCompilationUnit() {
        return _icu;
    }

    public boolean isInherited() {
        return _inherited;
    }

    public boolean isSeparate() {
        return _separate;
    }

    public boolean isField() {
        return _member instanceof IIDLField;
    }

    public String getName() {
        return _member.getElementName();
    }

    /** Members sort by name, ignoring case. */
    @Override
    public int compareTo(Member other) {
        return getName().compareToIgnoreCase(other.getName());
    }

    /** Two rows are equal when they show the same field or routine. */
    @Override
    public boolean equals(Object o) {
        return (o instanceof Member) && ((Member) o)._member == _member;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(_member);
    }
}
