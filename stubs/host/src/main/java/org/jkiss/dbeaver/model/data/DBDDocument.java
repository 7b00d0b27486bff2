/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.data;

import java.io.Reader;
import java.io.Writer;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A whole document, which the host's document editor shows as text and writes back.
 */
public interface DBDDocument extends DBDValue {
    Object getDocumentId();

    Object getDocumentProperty(String name);

    String getDocumentContentType();

    void serializeDocument(DBRProgressMonitor monitor, Writer writer) throws DBException;

    void updateDocument(DBRProgressMonitor monitor, Reader reader) throws DBException;
}
