<?xml version="1.0" encoding="UTF-8"?>
<!-- The HTML gadget's view: the page it shows (HTMLDATA), its error (ERROR_MESSAGE) or the login form (GETCREDENTIALS). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>

<xsl:variable name="servlet" select="/GADGET/SERVLET"/>

<xsl:template match="/GADGET">
	<xsl:apply-templates select="*[not(self::GI_ID or self::SERVLET or self::RESOURCES)]"/>
</xsl:template>

<xsl:template match="HTMLDATA">
	<div><xsl:value-of select="THEDATA" disable-output-escaping="yes"/></div>
</xsl:template>

<xsl:template match="ERROR_MESSAGE">
	<p>The page could not be opened (error <xsl:value-of select="ERROR"/>).</p>
</xsl:template>

<!-- posts GI_ID, ENTRY (the key), the state PARAMs, BASIC and FULLPAGE when true, USERNAME, PASSWORD, SSLogin -->
<xsl:template match="GETCREDENTIALS">
	<form method="post" action="{$servlet}">
		<p><xsl:value-of select="PROMPT"/></p>
		<input type="hidden" name="GI_ID" value="{GI_ID}"/>
		<input type="hidden" name="ENTRY" value="{KEY}"/>
		<xsl:for-each select="PARAM">
			<input type="hidden" name="{@NAME}" value="{.}"/>
		</xsl:for-each>
		<xsl:if test="BASIC = 'true'"><input type="hidden" name="BASIC" value="true"/></xsl:if>
		<xsl:if test="FULLPAGE = 'true'"><input type="hidden" name="FULLPAGE" value="true"/></xsl:if>
		<p>User name: <input type="text" name="USERNAME"/></p>
		<p>Password: <input type="password" name="PASSWORD"/></p>
		<p><input type="submit" name="SSLogin" value="Log in"/></p>
	</form>
</xsl:template>

</xsl:stylesheet>
