package com.torlavex.festival.datamodel;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Test guid: unversioned, identified by its id alone.
 */
public final class TestGuid implements Guid
{
    private static final long serialVersionUID = 1L;
    private final String id;

    public TestGuid(String id)
    {
        this.id = id;
    }

    public String getObjectId()
    {
        return id;
    }

    /**
     * An unversioned guid has no order, so it is never earlier or later than another.
     */
    public boolean isLaterThan(Guid other)
    {
        return false;
    }

    public boolean isEarlierThan(Guid other)
    {
        return false;
    }

    /**
     * Compares only the other's object id, so a different Guid type with the same id is the same
     * id here, though equals needs a TestGuid.
     */
    public boolean isEqualId(Guid other)
    {
        return id.equals(other.getObjectId());
    }

    public boolean isVersionOf(Guid other)
    {
        return isEqualId(other);
    }

    /**
     * Always 0, in line with isVersioned returning false.
     */
    public long getVersion()
    {
        return 0;
    }

    public boolean isVersioned()
    {
        return false;
    }

    public boolean isModule()
    {
        return false;
    }

    public boolean isLayoutDxl()
    {
        return false;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof TestGuid && id.equals(((TestGuid)other).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
