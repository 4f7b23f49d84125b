<?xml version="1.0" encoding="UTF-8"?>
<!-- The HTML gadget's configuration view: the portal's settings dialog (CONFIGURATION) and the gadget's wizard
     (WIZARDSTART, WIZARDRECORD, WIZARDSUMMARY, WIZARDURLPARAMS, WIZARDSECTIONS); main.xsl gives the rest. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:import href="main.xsl"/>
<xsl:include href="wizard_lang.xsl"/>
<xsl:output method="html" encoding="UTF-8"/>

<!-- the hidden fields every wizard form posts -->
<xsl:template name="wizardFields">
	<xsl:param name="state"/>
	<input type="hidden" name="GI_ID" value="{/GADGET/GI_ID}"/>
	<input type="hidden" name="STATE" value="WIZARD"/>
	<input type="hidden" name="WIZARD_STATE" value="{$state}"/>
</xsl:template>

<xsl:template name="cancelForm">
	<form method="post" action="{$servlet}">
		<input type="hidden" name="GI_ID" value="{/GADGET/GI_ID}"/>
		<input type="submit" name="CANCEL" value="{$txtCancel}"/>
	</form>
</xsl:template>

<xsl:template match="WIZARDSTART">
	<form method="post" action="{$servlet}">
		<xsl:call-template name="wizardFields"><xsl:with-param name="state">STARTRECORD</xsl:with-param></xsl:call-template>
		<p><xsl:value-of select="$txtStartIntro"/></p>
		<p><xsl:value-of select="$txtAddress"/><input type="text" name="URL" size="60" value="http://"/>
			<input type="submit" name="START" value="{$txtStart}"/></p>
	</form>
	<xsl:call-template name="cancelForm"/>
</xsl:template>

<xsl:template name="recordForms">
	<form method="post" action="{$servlet}">
		<xsl:call-template name="wizardFields"><xsl:with-param name="state">RECORD</xsl:with-param></xsl:call-template>
		<p><xsl:value-of select="$txtRecording"/><xsl:text> </xsl:text>
			<input type="submit" name="FINISHRECORD" value="{$txtFinishRecord}"/></p>
	</form>
	<xsl:call-template name="cancelForm"/>
</xsl:template>

<xsl:template match="WIZARDRECORD">
	<xsl:call-template name="recordForms"/>
	<hr/>
	<div><xsl:value-of select="THEDATA" disable-output-escaping="yes"/></div>
</xsl:template>

<!-- in the wizard an error comes from a recorded page: the recording goes on -->
<xsl:template match="ERROR_MESSAGE">
	<xsl:call-template name="recordForms"/>
	<hr/>
	<xsl:apply-imports/>
</xsl:template>

<xsl:template match="WIZARDSUMMARY">
	<form method="post" action="{$servlet}">
		<xsl:call-template name="wizardFields"><xsl:with-param name="state">SUMMARY</xsl:with-param></xsl:call-template>
		<p><xsl:value-of select="$txtSummary"/></p>
		<ol>
			<xsl:for-each select="URLENTRY">
				<li><xsl:value-of select="URL"/>
					<xsl:if test="PARAMS">
						(<xsl:choose><xsl:when test="PARAMS = 'true'"><xsl:value-of select="$txtPost"/></xsl:when>
							<xsl:otherwise><xsl:value-of select="$txtGet"/></xsl:otherwise></xsl:choose>)
						<xsl:text> </xsl:text><input type="submit" name="PARAMS{COUNT}" value="{$txtEditParams}"/>
					</xsl:if>
					<xsl:text> </xsl:text><input type="submit" name="DELETE{COUNT}" value="{$txtDelete}"/></li>
			</xsl:for-each>
		</ol>
		<p><input type="submit" name="SUBDIVIDE" value="{$txtSubdivide}"/><xsl:text> </xsl:text>
			<input type="submit" name="RESTART" value="{$txtRestart}"/><xsl:text> </xsl:text>
			<input type="submit" name="FINISH" value="{$txtFinish}"/><xsl:text> </xsl:text>
			<input type="submit" name="CANCEL" value="{$txtCancel}"/></p>
	</form>
	<hr/>
	<p><xsl:value-of select="$txtPreview"/></p>
	<div><xsl:value-of select="THEDATA" disable-output-escaping="yes"/></div>
</xsl:template>

<xsl:template match="WIZARDURLPARAMS">
	<form method="post" action="{$servlet}">
		<xsl:call-template name="wizardFields"><xsl:with-param name="state">SUMMARY</xsl:with-param></xsl:call-template>
		<input type="hidden" name="POSITION" value="{POSITION}"/>
		<p><xsl:value-of select="$txtParams"/><xsl:value-of select="CURRENTLINK"/></p>
		<xsl:for-each select="PARAM">
			<p><xsl:value-of select="NAME"/>: <input type="text" name="item-{NAME}" value="{VALUE}"/></p>
		</xsl:for-each>
		<p><input type="submit" name="UPDATE" value="{$txtUpdate}"/> <input type="submit" value="{$txtBack}"/></p>
	</form>
</xsl:template>

<xsl:template match="WIZARDSECTIONS">
	<form method="post" action="{$servlet}">
		<xsl:call-template name="wizardFields"><xsl:with-param name="state">SUMMARY</xsl:with-param></xsl:call-template>
		<input type="hidden" name="SUBDIVIDE" value="true"/>
		<input type="hidden" name="DIVISIONLEVEL" value="{DIVISIONLEVEL}"/>
		<input type="hidden" name="TOTALSECTIONS" value="{TOTALSECTIONS}"/>
		<p><xsl:value-of select="$txtStartTag"/><input type="text" name="STARTTAG" value="{STARTTAG}"/>
			<xsl:value-of select="$txtEndTag"/><input type="text" name="ENDTAG" value="{ENDTAG}"/>
			<input type="submit" name="RESTARTSUBDIVIDE" value="{$txtRestartSubdivide}"/></p>
		<p><xsl:value-of select="$txtSections"/><xsl:value-of select="DIVISIONLEVEL"/>):</p>
		<p><label><input type="checkbox" name="ALLSECTIONS" value="true"/><xsl:value-of select="$txtAllSections"/></label></p>
		<xsl:for-each select="ENTRY">
			<p><label><input type="checkbox" name="item{COUNT}" value="true"/><xsl:value-of select="$txtSection"/><xsl:value-of select="COUNT"/></label></p>
			<div><xsl:value-of select="THEDATA" disable-output-escaping="yes"/></div>
		</xsl:for-each>
		<p><input type="submit" name="SECTIONFINISH" value="{$txtSectionFinish}"/>
			<input type="submit" value="{$txtDeeper}"/></p>
	</form>
	<xsl:call-template name="cancelForm"/>
</xsl:template>

<!-- the portal's settings dialog: one field per setting named as the setting, ConfigEdit_ buttons, ConfigFinish, ConfigCancel -->
<xsl:template match="CONFIGURATION">
	<form method="post" action="{$servlet}">
		<input type="hidden" name="GI_ID" value="{/GADGET/GI_ID}"/>
		<p><xsl:value-of select="$txtSettings"/></p>
		<xsl:for-each select="SETTING">
			<p><xsl:value-of select="NAME"/>
				<xsl:if test="string(DESCRIPTION)"> (<xsl:value-of select="DESCRIPTION"/>)</xsl:if>
				<xsl:if test="string(RANGEDESCRIPTION)"> [<xsl:value-of select="RANGEDESCRIPTION"/>]</xsl:if>:
				<xsl:variable name="name" select="NAME"/>
				<xsl:variable name="values" select="VALUE"/>
				<xsl:choose>
					<xsl:when test="READONLY = 'true'"><xsl:for-each select="VALUE"><xsl:value-of select="."/> </xsl:for-each></xsl:when>
					<xsl:when test="TYPE = 6">
						<xsl:value-of select="TEXT"/>
						<xsl:if test="string(EDIT)"><xsl:text> </xsl:text><input type="submit" name="{EDIT}" value="{$txtEdit}"/></xsl:if>
					</xsl:when>
					<xsl:when test="TYPE = 7"><xsl:value-of select="$txtSetByGadget"/></xsl:when>
					<xsl:when test="AVAILABLEVALUE">
						<select name="{$name}">
							<xsl:if test="MULTIPLE = 'true'"><xsl:attribute name="multiple">multiple</xsl:attribute></xsl:if>
							<xsl:for-each select="AVAILABLEVALUE">
								<option value="{VALUE}">
									<xsl:if test="VALUE = $values"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
									<xsl:value-of select="DISPLAY"/>
								</option>
							</xsl:for-each>
						</select>
					</xsl:when>
					<xsl:when test="VALUE">
						<xsl:for-each select="VALUE"><input type="text" name="{$name}" value="{.}" size="40"/> </xsl:for-each>
					</xsl:when>
					<xsl:otherwise><input type="text" name="{$name}" size="40"/></xsl:otherwise>
				</xsl:choose>
			</p>
		</xsl:for-each>
		<p><input type="submit" name="ConfigFinish" value="{$txtConfigFinish}"/>
			<input type="submit" name="ConfigCancel" value="{$txtConfigCancel}"/></p>
	</form>
</xsl:template>

</xsl:stylesheet>
