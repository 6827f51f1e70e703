package com.valmeto.profiling.services.ddlgenerator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A utility class to join a list of strings separated by the separator set.
 * 
 */
class StringJoiner
{
	private final String separator;
	
	/**
	 * Used by skipNulls, so the subclass inherits the separator without repeating the null check.
	 */
	private StringJoiner(final StringJoiner joiner)
	{
		separator = joiner.separator;
	}
	
	private StringJoiner(final String separator)
	{
		if(separator == null)
		{
			throw new NullPointerException("The separator can not be null.");
		}
		
		this.separator = separator;
	}

	/** 
	 * Returns an instance of StringJoiner with the separator set.
	 * All the strings to be joined will be separated by the separator set.
	 * 
	 * @param separator Separator for the strings to be joined.
	 * @return An instance of StringJoiner with the separator set.
	 */
	static StringJoiner on(final String separator)
	{
		return new StringJoiner(separator);
	}
	
	/** 
	 * Returns the separator with which all the strings will be joined.
	 * 
	 * @return The separator with which all the strings will be joined.
	 */
	String getSeparator()
	{
		return separator;
	}
	
	/**
	 * Appends the string representation of the parts given to the
	 * provided stringbuilder separated by the separator set.
	 * 
	 * @param builder StringBuilder to which string representation of 
	 * 				  the parts are to be appended.
	 * @param parts List of parts whose string representation is to be appended
	 * 			    to the builder.
	 * @return the appended stringbuilder
	 */
	StringBuilder appendTo(StringBuilder builder, List<String> parts)
	{
		if (builder == null)
		{
			throw new NullPointerException("Stringbuilder is null.");
		}
		
		if (parts == null)
		{
			throw new NullPointerException("The list of parts to join is null.");
		}
		
		// parts must be non-empty, because get(0) throws on an empty list. A null element is
		// appended as the text "null".
		builder.append(parts.get(0));
		
		for (int i = 1; i < parts.size(); i++)
		{
			builder.append(separator);
			builder.append(parts.get(i));
		}
		
		return builder;
	}
	
	/**
	 * Returns the string representation of all the parts given separated by
	 * separator set.
	 * 
	 * @param parts Parts whose string representation is to be appended.
	 * @return the string representation of all the parts given separated by
	 * 	 	   separator set.
	 */
	String join(String ... parts)
	{
		// Example: on(", ").join("a", "b") gives "a, b".
		return appendTo(new StringBuilder(), Arrays.asList(parts)).toString();
	}
	
	/**
	 * Returns the string representation of all the parts given separated by
	 * separator set.
	 * 
	 * @param parts List of parts whose string representation is to be appended.
	 * @return the string representation of all the parts given list separated
	 * 		   by separator set.
	 */
	String join(List<String> parts)
	{
		return appendTo(new StringBuilder(), parts).toString();
	}
	
	/**
	 * Represents a StringJoiner which joins the objects by skipping the nulls in between.
	 * Here the joining objects are separated by the separator set. 
	 * 
	 * @see StringJoiner
	 */
	StringJoiner skipNulls()
	{
		return new StringJoiner(this)
		{
			@Override
			public StringBuilder appendTo(StringBuilder builder, List<String> parts) 
			{
				if (builder == null)
				{
					throw new NullPointerException("Stringbuilder is null.");
				}
				
				// An empty list is rejected with a NullPointerException. A null list fails on
				// size().
				if (parts.size() == 0)
				{
					throw new NullPointerException("The list of parts to join is null.");
				}
				
				Iterator<String> iterator = parts.iterator();
				// The first loop appends the first non-null part with no separator before it. The
				// second loop puts the separator only before later non-null parts. Example: with "
				// ", join("\"C\"", "INT", null) gives "\"C\" INT". If every part is null the
				// result is "".
				while(iterator.hasNext())
				{
					String part = iterator.next();
					
					if (part != null)
					{
						builder.append(part);
						break;
					}
				}
				
				while(iterator.hasNext())
				{
					Object part = iterator.next();
					
					if (part != null)
					{
						builder.append(StringJoiner.this.separator);
						builder.append(part);
					}
				}
				
				return builder;
			}
		};
	}
}
