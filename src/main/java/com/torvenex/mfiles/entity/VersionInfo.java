/*
 * Flat fields describing an available release: version name and code, download link, file size,
 * MD5 digest, change notes and page link.
 */
package com.torvenex.mfiles.entity;

import java.util.List;

public class VersionInfo {
    public String version = "";
    public int version_code = 0;
    public String download_url = "";
    public long file_size = 0;
    public String md5 = "";
    public List<String> update_content;
    public String page_url = "";
}
