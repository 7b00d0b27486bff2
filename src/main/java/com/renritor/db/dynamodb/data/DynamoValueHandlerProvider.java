/*
 * Sends attributes of document kind to the shared DynamoDB document handler and leaves every other
 * data kind to the inherited document provider.
 */
package com.renritor.db.dynamodb.data;

import com.renritor.model.document.handlers.DocumentValueHandlerProvider;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public class DynamoValueHandlerProvider extends DocumentValueHandlerProvider {
    public DynamoValueHandlerProvider() {
    }

    @Override
    public DBDValueHandler getValueHandler(DBPDataSource dataSource, DBDFormatSettings preferences, DBSTypedObject typedObject) {
        // Only the data kind decides; the data source and format settings matter only for the
        // inherited lookup.
        switch (typedObject.getDataKind()) {
            case DOCUMENT:
                return DynamoDocumentValueHandler.INSTANCE;
            default:
                return super.getValueHandler(dataSource, preferences, typedObject);
        }
    }

}
