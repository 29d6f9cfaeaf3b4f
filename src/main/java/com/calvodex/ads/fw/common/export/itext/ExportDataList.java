package com.calvodex.ads.fw.common.export.itext;

/**
 * The rows of an export, as an adapter hands them to the export writers.
 */
public class ExportDataList {
}
