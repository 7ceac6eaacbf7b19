<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in PACS server: the RIS application's translation of the viewer's published context. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>
    <xsl:template match="/ViewerContext">
        <RISCommand action="{@event}" user="{@userId}">
            <xsl:if test="accessionNumber">
                <Exam accession="{accessionNumber}" patientId="{patientId}" studyInstanceUID="{studyInstanceUID}"/>
            </xsl:if>
        </RISCommand>
    </xsl:template>
</xsl:stylesheet>
