package org.dmfs.mimedir.vcard;

/**
 * Describes a vcard entity: the field name, the class to instantiate for it and the {@link TypeFilter} of its type values.
 * 
 */
public class EntityInfo
{
	public final String name;
	public final Class entityClass;
	/**
	 * Null for entities without type values, so check it before calling map.
	 */
	public final TypeFilter typeFilter;


	public EntityInfo(Class entityClass, String name, TypeFilter typeFilter)
	{
		this.entityClass = entityClass;
		this.name = name;
		this.typeFilter = typeFilter;
	}


	/**
	 * Describes an entity without type values. The minimum and maximum number of occurrences in a card are given for the record; they are not enforced.
	 */
	public EntityInfo(Class entityClass, String name, int minCount, int maxCount)
	{
		// minCount and maxCount are discarded, and no TypeFilter is set.
		this(entityClass, name, null);
	}


	public EntityInfo(Class entityClass, String name)
	{
		this(entityClass, name, null);
	}
}
