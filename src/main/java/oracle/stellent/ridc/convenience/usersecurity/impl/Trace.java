package oracle.stellent.ridc.convenience.usersecurity.impl;

import oracle.stellent.ridc.convenience.usersecurity.ITrace;
import oracle.stellent.ridc.convenience.usersecurity.IUserSecurityCache;
import oracle.stellent.ridc.model.DataObject;

/**
 * Records the trace as indented text: each line as "kind: message", each section as its title
 * line followed by "{", its nested lines and a closing "}" with the section's result, if any.
 */
public class Trace implements ITrace {
    /**
     * StringBuilder and m_depth are unsynchronized, so one Trace is to be filled by one thread.
     */
    private final StringBuilder m_text = new StringBuilder();
    private int m_depth = 0;

    /**
     * Names a document in trace messages.
     *
     * @param docInfo the document's metadata
     * @return its dDocName, or "dID=" and its dID when it has no dDocName
     */
    public static String getDocTraceId(DataObject docInfo) {
        String docName = docInfo.get("dDocName");
        // An empty dDocName counts as missing. For example, a document with dID 42 gives "dID=42",
        // and one with neither value gives "dID=null".
        return (docName != null && docName.length() != 0) ? docName : "dID=" + docInfo.get("dID");
    }

    public void addTraceStartSection(Kind kind, String message) {
        // The title line is written at the outer depth before the depth grows, so the lines nested
        // in it are indented two more spaces.
        addTrace(kind, message + " {");
        m_depth++;
    }

    public void addTrace(Kind kind, String message) {
        appendLine(kind + ": " + message);
    }

    public void addTraceEndSection() {
        endSection("}");
    }

    public void addTraceEndSection(int access) {
        endSection("} access = " + access);
    }

    public void addTraceEndSection(boolean isAdmin, IUserSecurityCache.AdminType adminType) {
        endSection("} " + adminType + " admin = " + isAdmin);
    }

    /**
     * Returns the recorded trace.
     *
     * @return the trace text, one line per step
     */
    @Override
    public String toString() {
        return m_text.toString();
    }

    private void endSection(String line) {
        // The depth never drops below zero, so an unmatched end section is written at the left
        // margin instead of failing.
        m_depth = Math.max(0, m_depth - 1);
        appendLine(line);
    }

    private void appendLine(String line) {
        // String.repeat needs Java 11 or later.
        m_text.append("  ".repeat(m_depth)).append(line).append('\n');
    }
}
