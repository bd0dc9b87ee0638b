/*
 * Renders an editing form for one bug and saves it back. process loads the bug named by the bugId
 * attribute, first calling applyEdits when the action attribute is save. It then builds an HTML
 * table of every String-valued field of the bug and of each history entry, and puts it in mCurrent
 * under editTable. Inputs are named by field name for the bug and be<index>:<field name> for
 * entries. applyEdits reads those same names back through reflection before storing the bug.
 */
package com.other;

import java.lang.reflect.Field;
import java.util.Vector;

/**
 * Administrative interface for editing existing bugs.
 */
public class BugEditAction implements Action
{
    /**
     * Writes only fields whose current value is a String, so a field holding null is left alone.
     * Each such bug field takes the request attribute with the same name.
     */
    public void applyEdits(Request req, long id) throws Exception
    {
        BugManager bm = ContextManager.getBugManager(req);
        BugStruct bug = bm.loadBug(id);
        // grab all of the fields of type string...
        Field fields[] = bug.getClass().getDeclaredFields();
        for(int i=0; i<fields.length; i++)
        {
            if (fields[i].get(bug) instanceof String)
            {
                String v = req.getAttribute(fields[i].getName());
                fields[i].set(bug, v);
            }
        }
        // grab all of the fields in the current bug entries
        Vector v = bug.mBugHistory;
        // Entries are matched by position: entry 2's fields are read from be2:<field name>. The
        // history order must therefore be the same as when the form was rendered.
        for(int i=0; i<v.size(); i++)
        {
            BugEntry be = (BugEntry)v.elementAt(i);
            fields = be.getClass().getDeclaredFields();
            for(int j=0; j<fields.length; j++)
            {
                if (fields[j].get(be) instanceof String)
                {
                    String value = req.getAttribute("be"+i+":"+fields[j].getName());
                    fields[j].set(be, value);
                }
            }
        }
        // save the bug back out
        bm.storeBug(bug);
    }

    public void process(Request req)
    {
        BugManager bm = ContextManager.getBugManager(req);
        // This parse sits outside the try, so a missing or non-numeric bugId throws out of process
        // instead of reaching the exception handler.
        long id = Long.parseLong(req.getAttribute("bugId"));
        try
        {
            if ("save".equals(req.getAttribute("action")))
            {
                applyEdits(req, id);
            }
            // The bug is reloaded after a save so the form shows what was actually stored.
            BugStruct bug = bm.loadBug(id);
            StringBuffer sb = new StringBuffer();
            sb.append("<table>");
            Field fields[] = bug.getClass().getDeclaredFields();
            for(int i=0; i<fields.length; i++)
            {
                Object v = fields[i].get(bug);
                if (v instanceof String)
                {
                    sb.append("<tr><td>"+fields[i].getName()+"</td><td><input size=40 name=\""+fields[i].getName()+"\" value=\""+ModifyBug.fixDescription((String)v)+"\">");
                }
            }
            Vector v = bug.mBugHistory;
            for(int i=0; i<v.size(); i++)
            {
                sb.append("<TR><TD><B>ENTRY"+i+"<B></TD></TR>");
                BugEntry be = (BugEntry)v.elementAt(i);
                fields = be.getClass().getDeclaredFields();
                for(int j=0; j<fields.length; j++)
                {
                    Object value = fields[j].get(be);
                    if (value instanceof String)
                    {
                        String text = (String)value;
                        sb.append("<tr><td>"+fields[j].getName()+"</td><td>");
                        // Multi-line or long entry text gets a textarea instead of a one-line
                        // input. For example "ab\ncd" or an 81-character string does, while a
                        // newline only at position 0 does not count.
                        if (text.indexOf("\n")>0 || text.length()>80)
                        {
                            sb.append("<textarea cols=80 rows=10 name=\"be"+i+":"+fields[j].getName()+"\"><FBTNOSUB>"+ModifyBug.fixDescription((String)value)+"</FBTNOSUB></textarea>");
                        }
                        else
                        {
                            sb.append("<input size=40 name=\"be"+i+":"+fields[j].getName()+"\" value=\"<FBTNOSUB>"+ModifyBug.fixDescription((String)value)+"</FBTNOSUB>\">");
                        }
                        sb.append("</tr>");
                    }
                }
            }
            sb.append("</table>");
            req.mCurrent.put("editTable", sb.toString());
        }
        catch(Exception e)
        {
            ExceptionHandler.handleException(e);
        }
    }
}
