// Stand-in for the Kingdee Cosmic platform: Kingdee's JUEL fork; the simple EL context hands on to JUEL.
package de.odysseus.nocode.util;

public class SimpleContext extends de.odysseus.el.util.SimpleContext {
}
