package com.rallatro.smartsales

import androidx.core.content.FileProvider

/**
 * FileProvider configured with the app's file_paths resource
 */
class SmartSalesFileProvider : FileProvider(R.xml.file_paths)
