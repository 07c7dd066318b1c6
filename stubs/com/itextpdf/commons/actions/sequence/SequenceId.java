// Stand-in for the outside commons library: identity of one document process; a plain JDK object
// whose identity is the id.
package com.itextpdf.commons.actions.sequence;

/**
 * Identity shared by the events of one process.
 */
public final class SequenceId {
}
