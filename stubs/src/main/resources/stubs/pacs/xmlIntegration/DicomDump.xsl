<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in PACS server: the stylesheet of the viewer's DICOM dump (DumpDICOMAttributes): an HTML table of the tags. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html"/>
    <xsl:template match="/Root">
        <html><head><title><xsl:value-of select="TITLE"/></title></head>
        <body><h3><xsl:value-of select="TITLE"/></h3><p>Server <xsl:value-of select="Server_Version"/></p>
        <table border="1"><tr><th>Tag</th><th>Description</th><th>VR</th><th>VM</th><th>Length</th><th>Value</th></tr>
        <xsl:for-each select="Tag"><tr><td>(<xsl:value-of select="Group"/>,<xsl:value-of select="Element"/>)</td>
        <td><xsl:value-of select="Tag_Description"/></td><td><xsl:value-of select="VR"/></td><td><xsl:value-of select="VM"/></td>
        <td><xsl:value-of select="Length"/></td><td><xsl:value-of select="Tag_Value"/></td></tr></xsl:for-each>
        </table></body></html>
    </xsl:template>
</xsl:stylesheet>
