/*
 * Contract for finding the DOM or template tag that a given tag or data name binds to.
 */
package com.itextpdf.tool.xml.xtra.xfa.bind;

import com.itextpdf.tool.xml.Tag;

public interface Binder {

	public Tag bind( final Tag t, final Tag dom );
	public boolean isBinded( final String ref, final Tag t );
	public Tag bind( final String nameDataTag, final Tag templateTag);
}
