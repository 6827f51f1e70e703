/*
 * Converts a profiled record into the table, column, primary-key and foreign-key descriptions that
 * DDL generation consumes. getPrimaryKeyInfo picks one key per record and stores it in a map keyed
 * by record name. getForeignKeyRelationships later reads that map and emits relationships only for
 * parent-side relationships whose key matches the stored one. So getPrimaryKeyInfo must run for a
 * record on the same instance before its foreign keys are requested; otherwise nothing matches and
 * an empty list comes back.
 */
package com.valmeto.profiling.services.apiimpl;

import com.valmeto.imf.semanticframework.metadata.utils.ObjectUtils;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.flatbyte.datarecord.FlatByteColumn;
import com.valmeto.metadata.flatbyte.datasourceoperation.ColumnFeature;
import com.valmeto.metadata.profile.Key;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.Relationship;
import com.valmeto.metadata.profile.RelationshipType;
import com.valmeto.metadata.profile.Type;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.profiling.services.ddlgenerator.ColumnInfo;
import com.valmeto.profiling.services.ddlgenerator.ForeignKeyRelationship;
import com.valmeto.profiling.services.ddlgenerator.PrimaryKeyInfo;
import com.valmeto.profiling.services.ddlgenerator.SourceDetail;
import com.valmeto.profiling.services.ddlgenerator.TableInfo;
import com.valmeto.profiling.services.util.ProfileUtil;
import com.valmeto.sdk.metadata.profiling.ColFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ProfileModelSourceDetail implements
 SourceDetail<ProfileableRecord> {
	
	/**
	 * Maps a record name to the key getPrimaryKeyInfo chose for it. Records with the same name
	 * overwrite each other's entry.
	 */
	private Map<String, Key> definedPKs = new HashMap<String, Key>();

	@Override
	public TableInfo getTableInfo(ProfileableRecord profileableRecord) {
		if(profileableRecord==null){
			return null;
		}
		String tableName = profileableRecord.getName();
		TableInfo tableInfo = new TableInfo(tableName);
		return tableInfo;
	}

	@Override
	public List<ColumnInfo> getColumnsInfo(ProfileableRecord profileableRecord) {
		
		if(profileableRecord==null){
			return null;
		}
		
		// Each ColFeature is either relational or flat-byte, and that decides where the column
		// attributes are read from.
		List<ColFeature> colFeatures = ProfileUtil.getColFeaturesFromSourceSpec(profileableRecord.getSourceSpec());
		List<ColumnInfo> columnsInfo = new ArrayList<ColumnInfo>();
		for(ColFeature colFeature:colFeatures){
			String columnName;
			DataType columnDataType;
			long columnPrecision;
			int columnScale;
			boolean isColumnNullable;
			
			if(colFeature.isRelational()){
				Column column = colFeature.getColumn();
					columnName = column.getName();
					columnDataType = (DataType)column.getType();
					columnPrecision = column.getPrecision();
					columnScale = column.getScale();
					isColumnNullable = column.isNullable();					
			}
			else {
				ColumnFeature columnFeature = colFeature.getColumnFeature();
				FlatByteColumn column= columnFeature.getColumn();
				StructuralFeature sf = columnFeature.getFeature();
				 // For flat-byte features, the physical column supplies name, type, precision and
				 // scale when it is present, with the structural feature as fallback. Nullability
				 // always comes from the structural feature, so sf must be non-null even when a
				 // column exists.
				 columnName = column != null?column.getName():sf.getName();
				 columnDataType = (DataType)(column != null ?column.getType():sf.getType());
				 columnPrecision = column != null?column.getPrecision():sf.getPrecision();
				 columnScale = column != null?column.getScale():sf.getScale();
				 isColumnNullable = sf.isNullable();
			}
			
			ColumnInfo colInfo = new ColumnInfo.Builder(columnName, columnDataType, columnPrecision, columnScale).isNull(isColumnNullable).build();
			columnsInfo.add(colInfo);
		}
		return columnsInfo;
	}

	@Override
	public PrimaryKeyInfo getPrimaryKeyInfo(ProfileableRecord profileableRecord) {
		if(profileableRecord==null){
			return null;
		}
		Key keyWithMinimumFields = null;
		String recordName = profileableRecord.getName(); 
		if(profileableRecord.hasKeys()){
			List<Key> keys = profileableRecord.getKeys(); 
			
			// A one-slot array holds the documented key, and each later documented key overwrites
			// it, so the last one in list order wins.
			Key[] documentedKeys = new Key[1];
			
			List<Key> commitedKeys = new ArrayList<Key>();
			List<Key> userDefinedKeys = new ArrayList<Key>();
			// The first key flagged as primary returns at once, so the ranking of the other kinds
			// is skipped. Keys of any other Type are ignored.
			for(Key key: keys){
				if(key.isPrimaryKey()){
					definedPKs.put(recordName, key);
					return getPKInfo(key);
				}
				else{
					Type keyType = key.getType();
					if(keyType == Type.DOCUMENTED){
						documentedKeys[0] = key;
					}
					else if(keyType == Type.COMMITED){
						commitedKeys.add(key);
					}
					else if(keyType == Type.USER_DEFINED){
						userDefinedKeys.add(key);
					}
				}
			}
			
			// no primary key: prefer documented, then committed, then user defined keys
			if(documentedKeys[0] != null){
				Key key = documentedKeys[0];
				definedPKs.put(recordName, key);
				return getPKInfo(key);
			}
			else if(commitedKeys.size()>0){
				keyWithMinimumFields = getKeyWithMinimumFields(commitedKeys);
				definedPKs.put(recordName, keyWithMinimumFields);
				return getPKInfo(keyWithMinimumFields);
			}
			else if(userDefinedKeys.size()>0){
				keyWithMinimumFields = getKeyWithMinimumFields(userDefinedKeys);
				definedPKs.put(recordName, keyWithMinimumFields);
				return getPKInfo(keyWithMinimumFields);
			}
		}
		// Reached when the record has no keys, or none is primary, documented, committed or user
		// defined. definedPKs is not updated, so getForeignKeyRelationships has nothing new to
		// match for this record.
		return null;
	}
	/**
	 * Builds the key info from the key's name and its field names in key order. The LinkedHashSet
	 * keeps that order and drops repeated names.
	 */
	private PrimaryKeyInfo getPKInfo(Key key) {
		//getting pk columns from key fields
		List<String> pkColumns = new ArrayList<String>(); 
		String pkName = key.getName();
		List<ProfileableField> keyFields = key.getKeyFields();
		for(ProfileableField keyField:keyFields){
			pkColumns.add(keyField.getName());
		}
		return new PrimaryKeyInfo(pkName, new LinkedHashSet<String>(pkColumns));
	}
	/**
	 * Does a linear scan for the smallest key-field count, and the strict less-than keeps the
	 * earliest key on ties. The list must be non-empty, which both callers ensure by checking its
	 * size first.
	 */
	private Key getKeyWithMinimumFields(List<Key> keys){
		int minFields = keys.get(0).getKeyFields().size();
		Key keyWithMinimumFields = keys.get(0);
		for(int i=1; i<keys.size(); i++){
			Key key = keys.get(i);
			int noOfFields = key.getKeyFields().size();
			if(noOfFields < minFields){
				minFields = noOfFields;
				keyWithMinimumFields = key;
			}
		}
		return keyWithMinimumFields;
	}
	
	@Override
	public List<ForeignKeyRelationship> getForeignKeyRelationships(ProfileableRecord profileableRecord) {
		
		if(profileableRecord==null){
			return null;
		}
		
		String recordName = profileableRecord.getName(); 
		// Returns null when the record has no relationships at all, but an empty list when it has
		// some and none of them match.
		if(profileableRecord.hasRelationships()){
			List<ForeignKeyRelationship> fkRelationShips = new ArrayList<ForeignKeyRelationship>();
			
			List<? extends Relationship> relationships = profileableRecord.getRelationships();
			Relationship relationship;
			for(Iterator i = relationships.iterator();i.hasNext();){
				relationship = (Relationship)i.next();
				// Only parent-side relationships whose key equals the key chosen earlier for this
				// record become foreign keys. With no chosen key, the map lookup yields null and
				// areEqual returns false for any non-null key.
				if(relationship.isParent()){
					Key key = relationship.getKey();
					if(areEqual(key, definedPKs.get(recordName))){
						Relationship primaryRelationship = relationship;
						// The linked relationship is the child side, and its container record
						// supplies the foreign-key table name.
						Relationship fkRelationship = (Relationship)primaryRelationship.getRelationship();
						List<ProfileableField> primaryFields = primaryRelationship.getKey().getKeyFields();
						List<ProfileableField> fkFields = null;
						RelationshipType relType = relationship.getRelationshipType();
						if(relType == RelationshipType.PK_PK){
							// P <- P (PK-PK relationship): child fields are the key fields of the referenced key
							fkFields = fkRelationship.getKey().getKeyFields();
						}
						else if(relType == RelationshipType.PK_FK){
							// P <- C (PK-FK relationship): child fields are the foreign key fields of the constraint
							fkFields = fkRelationship.getKeyFields();
						}
						String fkName = relationship.getName();
						String primaryTable = profileableRecord.getName(); 
						ProfileableRecord fkrRecord = (ProfileableRecord)ObjectUtils.getContainer(fkRelationship);
						String fkTable = fkrRecord.getName();
						List<String> primaryColumns = new ArrayList<String>();
						List<String> fkColumns = new ArrayList<String>();
						// Both column lists keep the field order of their own keys.
						for(ProfileableField profileableField:primaryFields){
							primaryColumns.add(profileableField.getName());
						}
						for(ProfileableField profileableField:fkFields){
							fkColumns.add(profileableField.getName());
						}
						
							fkRelationShips.add(new ForeignKeyRelationship(primaryTable, primaryColumns, fkTable, fkColumns, fkName));
					}
				}
			}
			return fkRelationShips;
		}
		return null;
		
	}

	/**
	 * Compares by structure rather than identity. Keys match when both are null, or when their
	 * containing records share a name and their field names agree pairwise in order, with a null
	 * field matching only a null. For example, fields (A, B) against (A, B) on the same record
	 * match, while (A, B) against (B, A) do not.
	 */
	private boolean areEqual(Key key1, Key key2){
		if(key1==null && key2==null)
			return true;
		if((key1==null && key2!=null)||(key1!=null && key2==null))
			return false;
		ProfileableRecord pr1 = (ProfileableRecord)ObjectUtils.getContainer(key1);
		ProfileableRecord pr2 = (ProfileableRecord)ObjectUtils.getContainer(key2);
		if(!pr1.getName().equals(pr2.getName()))
			return false;
		// Checking the sizes first means the pairwise loop below runs both iterators to the end
		// together.
		if(key1.getKeyFields().size()!=key2.getKeyFields().size())
			return false;
		Iterator<ProfileableField> itr1 = key1.getKeyFields().iterator();
		Iterator<ProfileableField> itr2 = key2.getKeyFields().iterator();
		ProfileableField field1, field2;
		while(itr1.hasNext() && itr2.hasNext()){
			field1 = itr1.next();
			field2 = itr2.next();
			if(field1!=null){
				if(field2 ==null || !field1.getName().equals(field2.getName()))
					return false;	
			}else{ // if this field value is null
				if(field2!=null)
					return false;
			}
		}
		return true;
	}
}
