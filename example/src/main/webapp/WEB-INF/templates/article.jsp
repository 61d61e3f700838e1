<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="hippo" uri="http://sydedex.nl/jsp/hippo" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
  <title><hippo:content partName="title"/></title>
  <link rel="stylesheet" href="${pageContext.request.contextPath}/preview/site.css">
</head>
<body>
  <h1><hippo:content partName="title"/></h1>
  <p class="meta">Article ${repository.requestDocumentPath.relativePath}
    (${repository.requestMetadata.contentType}, changed ${repository.requestMetadata.modificationDate})</p>
  <p><strong><hippo:content partName="introduction"/></strong></p>
  <div class="body"><hippo:content partName="body"/></div>
  <p><a href="<hippo:url location="/content/about.xml"/>">About this site</a></p>

  <h2>Latest articles</h2>
  <hippo:documentsByType contentType="article" maxItems="5"/>

  <h2>Documents by type</h2>
  <hippo:facets var="facets" location="/content" queryClass="nl.sydedex.example.TypeFacetsQuery"></hippo:facets>
  <ul>
    <c:forEach var="itemList" items="${facets}">
      <li>${itemList.facet.type}: ${itemList.total}</li>
    </c:forEach>
  </ul>

  <h2>All documents in this folder</h2>
  <c:set var="dasl"><d:searchrequest xmlns:d="DAV:"><d:basicsearch><d:select><d:prop/></d:select>
    <d:from><d:scope><d:href>/</d:href><d:depth>1</d:depth></d:scope></d:from>
    <d:where><d:not><d:is-collection/></d:not></d:where></d:basicsearch></d:searchrequest></c:set>
  <ul>
    <c:forEach var="doc" items="${repository.fetchCollection['/content/news'][dasl][false].documents}">
      <li><a href="<hippo:url item="${doc}"/>">${doc.path.relativePath}</a></li>
    </c:forEach>
  </ul>
</body>
</html>
