// Stands in for the product's Kingbase adapter of the surrounding server (PostgreSQL-compatible, same compatibility table).
package com.adventnet.me.opmanager.dbmanager;

public class ITOMKingbaseDBAdapter extends ITOMPostgresDBAdapter
{
}
