/*
 * Holds string constants for directory synchronisation: Active Directory attribute names in their
 * directory spelling, upper-case key names, object class names and database type names. The class
 * is final and declares only static fields, so it serves purely as a namespace for these values.
 */
package com.calvodex.ads.fw.common.adsync.constants;

public final class ADSyncConstants
{
	public static final String DISTINGUISHED_NAME="DISTINGUISHED_NAME";
	public static final String DISTINGUISHED_NAME_LDAP="distinguishedName";
	public static final String DOMAIN_CONTROLLER_NAME ="DOMAIN_CONTROLLER_NAME";
	public static final String SID_STRING ="SID_STRING";
	public static final String DISPLAY_NAME ="DISPLAY_NAME";
	public static final String OBJECT_GUID_LDAP = "objectGUID";
	public static final String PRIMARY_GROUP_ID = "primaryGroupID";
	
	public static final String UNIQUE_ID="UNIQUE_ID";
	public static final String OBJECT_GUID="OBJECT_GUID";
	/**
	 * isDeleted is the Active Directory attribute for deleted objects, and it is spelled in camel
	 * case, unlike its upper-case neighbours UNIQUE_ID and OBJECT_GUID.
	 */
	public static final String IS_DELETED="isDeleted";
	
	public static final String HYPHEN="-";
	
	/**
	 * These six are Active Directory user attributes: the first four hold timestamps and the last
	 * two hold counters.
	 */
	public static final String LAST_LOGON_LDAP = "lastLogon";
	public static final String LAST_LOGON_TIMESTAMP_LDAP = "lastLogonTimestamp";
	public static final String BAD_PASSWORD_TIME_LDAP = "badPasswordTime";
	public static final String PWD_LAST_SET_LDAP = "pwdLastSet";
	public static final String LOGON_COUNT_LDAP =  "logonCount";
	public static final String BAD_PWD_COUNT_LDAP = "badPwdCount";
	
	public static final String BAD_PASSWORD_COUNT = "BAD_PASSWORD_COUNT";
	
	
	/**
	 * The first five values match Active Directory objectClass names, while "other" has no
	 * directory counterpart.
	 */
	public static final String USER_OBJECT = "user";
	public static final String COMPUTER_OBJECT = "computer";
	public static final String CONTACT_OBJECT = "contact";
	public static final String OU_OBJECT = "organizationalUnit";
	public static final String OTHER_OBJECT = "other";
	public static final String GROUP_OBJECT = "group";
	
	/**
	 * These are lower-case database type names, distinct from the upper-case MSSQL_TEMP at the
	 * end.
	 */
	public static final String MSSQL = "mssql";
	public static final String MYSQL = "mysql";
	public static final String POSTGRES = "postgres";
	
	public static final String DEFAULT_NAMING_CONTEXT="DEFAULT_NAMING_CONTEXT";
	public static final String DOMAIN_DNS_NAME="DOMAIN_DNS_NAME";
	
	public static final String TABLE_NAME="TABLE_NAME";
	
	public static final String DEFAULT_NC_VS_DOMAIN="DefaultNamingContextVsDomainName";
	public static final String DOMAIN_NAME_VS_DNS="DomainNameVsDomainDNS";
	
	public static final String OBJECT_ID = "OBJECT_ID";
	public static final String FOREST_ID = "FOREST_ID";
	
	public static final String DOMAIN_CONTROLLER_LIST = "DOMAIN_CONTROLLER_LIST";
	public  static final String MEMBER_LDAP="member";
	public static final String NESTED_MEMBER_LDAP="nestedMember";
	
	/**
	 * These hold the same strings as the matching _LDAP constants above, so either name compares
	 * equal for the same attribute.
	 */
	public static final String LAST_LOGON  ="lastLogon";
	public static final String LOGON_COUNT = "logonCount";
	public static final String LAST_LOGON_TIMESTAMP = "lastLogonTimestamp";
	public static final String BAD_PASSWORD_TIME = "badPasswordTime";
	public static final String PWD_LAST_SET = "pwdLastSet";
	
	/**
	 * These are upper-case counterparts of the timestamp attributes, and pwdLastSet has no such
	 * entry here.
	 */
	public static final String LAST_LOGON_COL = "LAST_LOGON_TIME";
	public static final String LAST_LOGON_TIMESTAMP_COL = "LAST_LOGON_TIMESTAMP";
	public static final String BAD_PASSWORD_TIME_COL = "BAD_PASSWORD_TIME";
	/**
	 * This has the same value as BAD_PWD_COUNT_LDAP, and it is the attribute spelling rather than
	 * the upper-case BAD_PASSWORD_COUNT.
	 */
	public static final String BAD_PWD_COUNT  = "badPwdCount";

	/**
	 * Its value is snake case, unlike the camel-case values of the other constants with the _LDAP
	 * suffix.
	 */
	public static final String UNIQUE_ID_LDAP = "unique_id";

	public static final String OBJECT_TYPEID = "objectType";

	public static final String UVH_TABLE_NAME = "tableName";

	public static final String MULTI_DC_RESULT = "multiDcResult";

	public static final String MSSQL_TEMP = "MSSQL_TEMP";

}
