package com.pelranix.things.interworking.mapper;

import com.pelranix.things.interworking.data.Thing;

import java.util.Collection;

/**
 * Writes things as oneM2M resources.
 */
public interface ResourceMapper {

    void write(Collection<Thing> things);

    /**
     * Forgets the things not yet written and deletes the resources written so far.
     */
    void clear();
}
