<?xml version="1.0" encoding="UTF-8"?>
<!-- The texts of the HTML gadget's configuration wizard and settings dialog (English), included by wizard.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:variable name="txtStartIntro">Enter the address of the first page to record. Then use the page as usual: every link you follow and every form you send is recorded.</xsl:variable>
<xsl:variable name="txtAddress">Address: </xsl:variable>
<xsl:variable name="txtStart">Start recording</xsl:variable>
<xsl:variable name="txtRecording">Recording. Follow links or send forms in the page below, then click Finish recording.</xsl:variable>
<xsl:variable name="txtFinishRecord">Finish recording</xsl:variable>
<xsl:variable name="txtSummary">Recorded pages, in the order they are requested:</xsl:variable>
<xsl:variable name="txtPost">sent with POST</xsl:variable>
<xsl:variable name="txtGet">sent with GET</xsl:variable>
<xsl:variable name="txtDelete">Delete</xsl:variable>
<xsl:variable name="txtEditParams">Edit parameters</xsl:variable>
<xsl:variable name="txtPreview">The page the gadget will show:</xsl:variable>
<xsl:variable name="txtSubdivide">Choose sections</xsl:variable>
<xsl:variable name="txtRestart">Record again</xsl:variable>
<xsl:variable name="txtFinish">Finish</xsl:variable>
<xsl:variable name="txtCancel">Cancel</xsl:variable>
<xsl:variable name="txtSections">Choose the sections to show (level </xsl:variable>
<xsl:variable name="txtStartTag">Section start tag: </xsl:variable>
<xsl:variable name="txtEndTag">Section end tag: </xsl:variable>
<xsl:variable name="txtRestartSubdivide">Show the first level with these tags</xsl:variable>
<xsl:variable name="txtSection">Section </xsl:variable>
<xsl:variable name="txtAllSections">All sections</xsl:variable>
<xsl:variable name="txtDeeper">Divide the sections further</xsl:variable>
<xsl:variable name="txtSectionFinish">Use the chosen sections</xsl:variable>
<xsl:variable name="txtParams">Parameters sent to </xsl:variable>
<xsl:variable name="txtUpdate">Save</xsl:variable>
<xsl:variable name="txtBack">Back</xsl:variable>
<xsl:variable name="txtSettings">Settings</xsl:variable>
<xsl:variable name="txtEdit">Edit</xsl:variable>
<xsl:variable name="txtSetByGadget">(set by the gadget)</xsl:variable>
<xsl:variable name="txtConfigFinish">OK</xsl:variable>
<xsl:variable name="txtConfigCancel">Cancel</xsl:variable>

</xsl:stylesheet>
