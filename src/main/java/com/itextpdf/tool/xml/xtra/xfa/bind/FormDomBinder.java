/*
 * Finds the tag that a form tag or data name binds to by searching the tree depth-first. One bind
 * matches the tag name and then the whole chain of ancestor names. The other matches template
 * dataRef values after removing "[*]". Each returns the first match it finds, or null.
 */
package com.itextpdf.tool.xml.xtra.xfa.bind;

import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

/**
 * Binds a tag to a matching (form) Tag of a DOM, referred to as a "dom-tag".
 *
 */
public class FormDomBinder implements Binder {

	@Override
	public Tag bind( final Tag t, final Tag dom ) {
		Tag bindTag = null;
		if ( dom.getName().equals( t.getName() ) ) {
			if ( checkParents( t, dom ) ) {
				bindTag = dom;
			}
		} else if ( dom.hasChild( t.getName(), t.getNameSpace(), true ) ) {
			bindTag = checkChildren( t, dom );
		}
		return bindTag;
	}

	private Tag checkChildren( final Tag t, final Tag dom ) {
		for ( final Tag child : dom ) {
			final Tag bind = bind( t, child );
			if ( null != bind ) {
				return bind;
			}
		}
		return null;
	}

	/**
	 * True only when both ancestor chains have equal names at every level and reach their roots
	 * together.
	 */
	private boolean checkParents( final Tag t, final Tag dom ) {
		boolean isEqual = false;
		if ( null == t.getParent() && null == dom.getParent() ) {
			isEqual = true;
		} else if ( null != t.getParent() && null != dom.getParent() ) {
			if ( t.getParent().getName().equals( dom.getParent().getName() ) ) {
				return checkParents( t.getParent(), dom.getParent() );
			}
		} else {
			isEqual = false;
		}
		return isEqual;
	}

	@Override
	public boolean isBinded( final String ref, final Tag t ) {
		return false;
	}

	@Override
	public Tag bind(final String nameDataTag, final Tag templateTag) {
		Tag result = null;
		// Every visited tag is cast to XFATemplateTag, and the root's dataRef is compared without
		// stripping.
		String dataRef = ((XFATemplateTag)templateTag).getDataRef();
		if (nameDataTag.equals(dataRef)) {
			result = templateTag;
		} else {
			for (Tag child : templateTag) {
				dataRef = ((XFATemplateTag)child).getDataRef();
				if ( dataRef != null && result == null) {
					// For example, dataRef "item[*]" becomes "item" and matches nameDataTag
					// "item".
					dataRef = dataRef.replace("[*]","");
					if (dataRef.equals(nameDataTag)) {
						result = child;
					}
				}
				if (result == null && child.hasChildren()) {
					result = bind(nameDataTag, child);
				}
			}
		}
		return result;
	}



}
