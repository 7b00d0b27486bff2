package com.renritor.model.document.handlers;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.data.DBDValueHandlerProvider;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * Value handler provider of document data sources. Subclasses handle their document kind; every
 * other kind is left to the host's default handlers.
 */
public class DocumentValueHandlerProvider implements DBDValueHandlerProvider {

    @Override
    public DBDValueHandler getValueHandler(DBPDataSource dataSource, DBDFormatSettings preferences, DBSTypedObject typedObject) {
        // This base version handles no type, so every value falls to the host's defaults until a
        // subclass overrides it.
        return null;
    }
}
