#!/usr/bin/env bash
# Stand-in for the vendor's versioning Subversion server: a local repository, for show and increment.
# Usage: bash stubs/versioning-repository.sh <folder>   (needs Debian's subversion package)
# Creates <folder>/repo holding svn/versioning/trunk/java/build/applicationversion.xml (<Version>0</Version>)
# and prints the -DsvnVersionRoot option that points the tool at it.
set -e
mkdir -p "$1"
dir=$(cd "$1" && pwd)
svnadmin create "$dir/repo"
mkdir -p "$dir/import/svn/versioning/trunk/java/build"
echo "<Version>0</Version>" > "$dir/import/svn/versioning/trunk/java/build/applicationversion.xml"
svn import -q -m "versioning repository" "$dir/import" "file://$dir/repo"
rm -rf "$dir/import"
echo "-DsvnVersionRoot=file://$dir/repo/svn/versioning/trunk/java/"
