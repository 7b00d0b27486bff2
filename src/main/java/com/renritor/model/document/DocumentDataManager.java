package com.renritor.model.document;

import com.renritor.model.document.data.DBMapValue;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSDataType;

/**
 * Converts a data source's native documents: to and from JSON text, and to and from map values.
 */
public interface DocumentDataManager<DS extends DBPDataSource, DOC> {

    /**
     * Writes the document as JSON text to the writer.
     */
    void serializeDocument(DOC document, Writer writer);

    /**
     * Reads JSON text back as a map of plain values.
     */
    Map<String, Object> deserializeDocument(Reader reader);

    DBMapValue<DS> convertNativeDocumentToMap(DOC document);

    DOC convertMapToNativeDocument(DBMapValue<DS> map);

    /**
     * Maps a type id to the data type used for document values.
     */
    DBSDataType getDocumentDataType(int typeId);
}
