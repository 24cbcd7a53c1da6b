package com.torlavex.festival.rmservices.vo.view;

import java.util.List;

/**
 * The view definitions available, e.g. of a document.
 *
 * @param <T> the type of view definition
 */
public interface ViewDefinitionResults<T extends ViewDefinition>
{
    /**
     * Every definition in the list is of type T, per the bound.
     */
    public List<T> getDefinitions();
}
